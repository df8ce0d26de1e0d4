/*
 * Stand-in for the host server's kernel configuration. The deserialization time limit (ms, 0 for
 * none) starts from the system property weblogic.RMIDeserializationMaxTimeLimit; its setter commits
 * the change to the listeners.
 */
package weblogic.management.configuration;

public class KernelMBean extends ConfigurationMBean {
    private long rmiDeserializationMaxTimeLimit = Long.getLong("weblogic.RMIDeserializationMaxTimeLimit", 0);

    public long getRMIDeserializationMaxTimeLimit() {
        return rmiDeserializationMaxTimeLimit;
    }

    public void setRMIDeserializationMaxTimeLimit(long limit) {
        rmiDeserializationMaxTimeLimit = limit;
        commitChange("RMIDeserializationMaxTimeLimit");
    }
}
