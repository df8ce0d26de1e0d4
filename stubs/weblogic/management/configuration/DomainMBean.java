/*
 * Stand-in for the host server's domain configuration: the one allowlist and web application
 * container beans of the domain.
 */
package weblogic.management.configuration;

public class DomainMBean {
    private final AllowListMBean allowList = new AllowListMBean();
    private final WebAppContainerMBean webAppContainer = new WebAppContainerMBean();

    public AllowListMBean getAllowList() {
        return allowList;
    }

    public WebAppContainerMBean getWebAppContainer() {
        return webAppContainer;
    }
}
