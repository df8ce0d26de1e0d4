/*
 * Stand-in for the host server's URL manager service: the Admin Server's administration URL, from
 * the system property weblogic.management.server (default t3://localhost:7001).
 */
package weblogic.protocol;

import org.jvnet.hk2.annotations.Service;

@Service
public class URLManagerService {
    public String findAdministrationURL(String serverName) {
        return System.getProperty("weblogic.management.server", "t3://localhost:7001");
    }
}
