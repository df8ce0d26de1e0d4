/*
 * Which peers may act as a plugin proxy, for the forms a configured host takes.
 */
package weblogic.servlet.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class WeblogicPluginProxyPeerAllowListTest {
    /**
     * Passes one configured string. Entries inside it are separated by commas and may carry
     * spaces.
     */
    private static boolean allowed(String hosts, InetAddress peer) {
        return WeblogicPluginProxyPeerAllowList.fromConfiguredHosts(new String[]{hosts}).isAllowed(peer);
    }

    private static InetAddress peer(String name, String address) throws Exception {
        // Parses a literal address into bytes. getByAddress then attaches the given name without a
        // lookup, or no name when name is null.
        byte[] bytes = InetAddress.getByName(address).getAddress();
        return name == null ? InetAddress.getByAddress(bytes) : InetAddress.getByAddress(name, bytes);
    }

    @Test
    void anEmptyListOrAStarAllowsEveryPeer() throws Exception {
        // Three cases allow every peer: a null array, a list holding only blanks, and a * anywhere
        // in the list.
        assertTrue(WeblogicPluginProxyPeerAllowList.fromConfiguredHosts(null).isAllowed(peer(null, "10.9.9.9")));
        assertTrue(allowed(" , ", peer(null, "10.9.9.9")));
        assertTrue(allowed("10.0.0.7, *", peer(null, "10.9.9.9")));
    }

    @Test
    void exactEntriesMatchTheAddressTheyAreOrResolveTo() throws Exception {
        assertTrue(allowed("10.0.0.7", peer(null, "10.0.0.7")));
        assertFalse(allowed("10.0.0.7", peer(null, "10.0.0.8")));
        // Surrounding spaces and brackets are removed, so [::1] matches the loopback address in
        // its full form.
        assertTrue(allowed(" [::1] ", peer(null, "0:0:0:0:0:0:0:1")), "brackets are stripped");
        assertTrue(allowed("localhost", peer(null, "127.0.0.1")));
    }

    @Test
    void unresolvableNamesAreKeptAsText() throws Exception {
        WeblogicPluginProxyPeerAllowList list =
            WeblogicPluginProxyPeerAllowList.fromConfiguredHosts(new String[]{"No-Such-Host.invalid,10.0.0.7"});
        // An unresolvable name is kept as lowercased text next to the address entries, and the
        // address entries still work.
        assertArrayEquals(new String[]{"no-such-host.invalid", "10.0.0.7"}, list.getConfiguredHosts());
        assertTrue(list.isAllowed(peer(null, "10.0.0.7")));
    }

    @Test
    void suffixWildcardsMatchOnlyAPeerThatCarriesAName() throws Exception {
        // The suffix matches without regard to case: Proxy1.LB.example ends in .lb.example.
        assertTrue(allowed("*.lb.example", peer("Proxy1.LB.example", "10.1.1.1")));
        // The address is the same as in the matching case, but a peer that carries no name never
        // matches a name wildcard.
        assertFalse(allowed("*.lb.example", peer(null, "10.1.1.1")));
        assertFalse(allowed("*.lb.example", peer("proxy1.other.example", "10.1.1.1")));
    }

    @Test
    void subnetEntriesMatchTheirAddresses() throws Exception {
        assertTrue(allowed("192.168.1.0/24", peer(null, "192.168.1.77")));
        assertFalse(allowed("192.168.1.0/24", peer(null, "192.168.2.1")));
        assertTrue(allowed("fd00::/8", peer(null, "fd12::1")));
        assertFalse(allowed("fd00::/8", peer(null, "fe80::1")));
    }
}
