/*
 * Stand-in for the host server's domain-wide deserialization allowlist configuration. Initial
 * values come from the system properties weblogic.AllowListRecordingEnabled (default false),
 * weblogic.AllowListViolationAction (default deny) and weblogic.SerialPropFilePollingInterval
 * (seconds, default 60); each setter commits the change to the listeners.
 */
package weblogic.management.configuration;

public class AllowListMBean extends ConfigurationMBean {
    private boolean allowListRecordingEnabled = Boolean.getBoolean("weblogic.AllowListRecordingEnabled");
    private String allowListViolationAction = System.getProperty("weblogic.AllowListViolationAction", "deny");
    private int serialPropFilePollingInterval = Integer.getInteger("weblogic.SerialPropFilePollingInterval", 60);

    public boolean isAllowListRecordingEnabled() {
        return allowListRecordingEnabled;
    }

    public void setAllowListRecordingEnabled(boolean enabled) {
        allowListRecordingEnabled = enabled;
        commitChange("AllowListRecordingEnabled");
    }

    public String getAllowListViolationAction() {
        return allowListViolationAction;
    }

    public void setAllowListViolationAction(String action) {
        allowListViolationAction = action;
        commitChange("AllowListViolationAction");
    }

    public int getSerialPropFilePollingInterval() {
        return serialPropFilePollingInterval;
    }

    public void setSerialPropFilePollingInterval(int seconds) {
        serialPropFilePollingInterval = seconds;
        commitChange("SerialPropFilePollingInterval");
    }
}
