/*
 * Stand-in for the host server's per-server configuration: its network access points. Adding one
 * commits an ADD of NetworkAccessPoints whose added object is the new access point.
 */
package weblogic.management.configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.descriptor.BeanUpdateEvent;

public class ServerMBean extends ConfigurationMBean {
    private final List<NetworkAccessPointMBean> networkAccessPoints = new CopyOnWriteArrayList<NetworkAccessPointMBean>();

    public NetworkAccessPointMBean[] getNetworkAccessPoints() {
        return networkAccessPoints.toArray(new NetworkAccessPointMBean[0]);
    }

    public void addNetworkAccessPoint(NetworkAccessPointMBean nap) {
        networkAccessPoints.add(nap);
        commit(new BeanUpdateEvent(this, this,
                new BeanUpdateEvent.PropertyUpdate("NetworkAccessPoints", BeanUpdateEvent.PropertyUpdate.ADD, nap, null)));
    }
}
