/*
 * Stand-in for the host server's access to its one connection monitor.
 */
package weblogic.protocol;

public final class ConnectMonitorFactory {
    private static final ConnectMonitor MONITOR = new ConnectMonitor();

    public static ConnectMonitor getConnectMonitor() {
        return MONITOR;
    }
}
