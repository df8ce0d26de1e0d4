/*
 * Stand-in for the host server's event telling which server a connection was made to.
 */
package weblogic.rmi.extensions;

public class ConnectEvent {
    private final String serverName;

    public ConnectEvent(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }
}
