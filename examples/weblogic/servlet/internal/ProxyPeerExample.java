/*
 * Example: builds the plugin proxy peer allow list from the configured hosts in the first argument
 * (comma-separated) and prints, for each further argument, whether that peer may act as a plugin
 * proxy. A peer is an address, a name (resolved), or name/address for a peer whose connection
 * carries a name.
 */
package weblogic.servlet.internal;

import java.net.InetAddress;

public class ProxyPeerExample {
    public static void main(String[] args) throws Exception {
        WeblogicPluginProxyPeerAllowList allowList =
            WeblogicPluginProxyPeerAllowList.fromConfiguredHosts(args.length > 0 ? new String[]{args[0]} : null);
        for (int i = 1; i < args.length; i++) {
            int slash = args[i].indexOf('/');
            InetAddress peer = slash > 0
                ? InetAddress.getByAddress(args[i].substring(0, slash), InetAddress.getByName(args[i].substring(slash + 1)).getAddress())
                : InetAddress.getByName(args[i]);
            System.out.println(args[i] + ": " + (allowList.isAllowed(peer) ? "allowed" : "not allowed"));
        }
    }
}
