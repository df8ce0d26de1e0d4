/*
 * Stand-in for the host server's network access point configuration, with its own allowlist
 * violation action (default deny); the setter commits the change to the listeners.
 */
package weblogic.management.configuration;

public class NetworkAccessPointMBean extends ConfigurationMBean {
    private final boolean enabled;
    private String allowListViolationAction = "deny";

    public NetworkAccessPointMBean(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAllowListViolationAction() {
        return allowListViolationAction;
    }

    public void setAllowListViolationAction(String action) {
        allowListViolationAction = action;
        commitChange("AllowListViolationAction");
    }
}
