/*
 * Stand-in for the host server's connection monitor: the host reports each connection made to a
 * named server, and every listener is told of it.
 */
package weblogic.protocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.rmi.extensions.ConnectEvent;
import weblogic.rmi.extensions.ConnectListener;

public class ConnectMonitor {
    private final List<ConnectListener> listeners = new CopyOnWriteArrayList<ConnectListener>();

    public void addConnectListener(ConnectListener listener) {
        listeners.add(listener);
    }

    public void connected(String serverName) {
        ConnectEvent event = new ConnectEvent(serverName);
        for (ConnectListener listener : listeners) {
            listener.onConnect(event);
        }
    }
}
