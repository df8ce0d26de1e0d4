/*
 * Stand-in for the host server's runtime configuration access: one domain, and this server's name
 * and the Admin Server's name from the system properties weblogic.Name and
 * weblogic.AdminServerName (both default AdminServer). The names are read on every call, so two
 * servers can take turns in one JVM.
 */
package weblogic.management.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;

public class RuntimeAccess {
    private final DomainMBean domain = new DomainMBean();
    private final Map<String, ServerMBean> servers = new ConcurrentHashMap<String, ServerMBean>();

    public DomainMBean getDomain() {
        return domain;
    }

    public ServerMBean getServer() {
        return servers.computeIfAbsent(getServerName(), name -> new ServerMBean());
    }

    public boolean isAdminServer() {
        return getServerName().equals(getAdminServerName());
    }

    public String getServerName() {
        return System.getProperty("weblogic.Name", "AdminServer");
    }

    public String getAdminServerName() {
        return System.getProperty("weblogic.AdminServerName", "AdminServer");
    }
}
