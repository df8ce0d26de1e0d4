/*
 * Stand-in for the host server's listener of connections made to other servers.
 */
package weblogic.rmi.extensions;

public interface ConnectListener {
    void onConnect(ConnectEvent event);
}
