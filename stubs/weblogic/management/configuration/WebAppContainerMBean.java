/*
 * Stand-in for the host server's web application container configuration: the restrict user
 * management access patterns, read from the system property
 * weblogic.RestrictUserManagementAccessPatterns (comma-separated; unset or empty for none).
 */
package weblogic.management.configuration;

public class WebAppContainerMBean {
    public String[] getRestrictUserManagementAccessPatterns() {
        String patterns = System.getProperty("weblogic.RestrictUserManagementAccessPatterns", "");
        return patterns.isEmpty() ? new String[0] : patterns.split(",");
    }
}
