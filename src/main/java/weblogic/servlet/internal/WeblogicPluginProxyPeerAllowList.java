/*
 * Decides whether a connecting peer may act as a WebLogic plugin proxy, based on a list of
 * configured host strings. fromConfiguredHosts parses and lowercases the entries and resolves
 * plain host entries to addresses once. It then builds two AllowListHelper instances: one holds
 * the entries plus the resolved addresses and is matched against the peer's literal address; the
 * other holds only the "*." suffix entries and is matched against a host name the InetAddress
 * already carries. isAllowed consults the two helpers in that order, and instances never change
 * after construction.
 */
package weblogic.servlet.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import weblogic.security.utils.AllowListHelper;

/**
 * Exact trusted host entries are resolved up front. Entries that cannot be resolved
 * are logged and skipped.
 */
final class WeblogicPluginProxyPeerAllowList {
    /**
     * Shared result for an empty or absent configuration: allowAll is set, so isAllowed returns
     * true before either helper is consulted.
     */
    private static final WeblogicPluginProxyPeerAllowList ALLOW_ALL =
        new WeblogicPluginProxyPeerAllowList(new String[0], true,
        AllowListHelper.parseHostAllowList(null), false, AllowListHelper.parseHostAllowList(null));

    private final String[] configuredHosts;
    private final boolean allowAll;
    private final AllowListHelper hostAllowList;
    private final boolean hasWildcardHosts;
    private final AllowListHelper wildcardHostAllowList;

    private WeblogicPluginProxyPeerAllowList(String[] configuredHosts, boolean allowAll,
        AllowListHelper hostAllowList, boolean hasWildcardHosts, AllowListHelper wildcardHostAllowList) {
        this.configuredHosts = configuredHosts;
        this.allowAll = allowAll;
        this.hostAllowList = hostAllowList;
        this.hasWildcardHosts = hasWildcardHosts;
        this.wildcardHostAllowList = wildcardHostAllowList;
    }

    /**
     * Example: {"Proxy1, *.lb", null, " [::1] "} parses to ["proxy1", "*.lb", "::1"]. There is no
     * lone "*", so the exact helper gets those three entries plus every address that proxy1 and
     * ::1 resolve to, including the full form "0:0:0:0:0:0:0:1". The wildcard helper gets only
     * "*.lb".
     */
    static WeblogicPluginProxyPeerAllowList fromConfiguredHosts(String[] hosts) {
        List<String> entries = parseEntries(hosts);
        if (entries.isEmpty()) {
            return ALLOW_ALL;
        }

        String[] configuredEntries = toArray(entries);
        Set<String> resolvedAddresses = new LinkedHashSet<String>();
        List<String> wildcardEntries = new ArrayList<String>();
        boolean allowAll = false;
        for (String entry : entries) {
            // A lone "*" anywhere in the list switches to allow-all, but the loop keeps going, so
            // every remaining entry is still classified and resolved.
            if (isAllowAllEntry(entry)) {
                allowAll = true;
            }
            if (isSuffixWildcardEntry(entry)) {
                wildcardEntries.add(entry);
            }
            resolveExactEntry(entry, resolvedAddresses);
        }

        // The allow-all result keeps the parsed entries for getConfiguredHosts and reports no
        // wildcard hosts, so isAllowed never reaches the wildcard helper.
        if (allowAll) {
            return new WeblogicPluginProxyPeerAllowList(configuredEntries, true,
                AllowListHelper.parseHostAllowList("*"), false, AllowListHelper.parseHostAllowList(null));
        }

        // The configured text is kept next to its resolved addresses, so a peer matches either the
        // entry as written or any normalized address it resolved to.
        List<String> helperEntries = new ArrayList<String>(entries);
        if (!resolvedAddresses.isEmpty()) {
            helperEntries.addAll(resolvedAddresses);
        }
        return new WeblogicPluginProxyPeerAllowList(configuredEntries, false,
            AllowListHelper.parseHostAllowList(joinEntries(helperEntries)), !wildcardEntries.isEmpty(),
            AllowListHelper.parseHostAllowList(joinEntries(wildcardEntries)));
    }

    /**
     * Returns a copy, so callers cannot alter the stored entries.
     */
    String[] getConfiguredHosts() {
        return configuredHosts.clone();
    }

    boolean isAllowed(InetAddress peer) {
        if (allowAll) {
            return true;
        }
        if (peer == null) {
            return false;
        }
        // Exact check against the peer's lowercased address literal; no name lookup happens on
        // this path.
        if (hostAllowList.isHostAllowed(normalizePeerHostAddress(peer))) {
            return true;
        }
        // Wildcard entries match only a host name the InetAddress already holds, so a peer created
        // from a bare address never matches them.
        return hasWildcardHosts && isCachedWildcardHostAllowed(peer);
    }

    private static List<String> parseEntries(String[] hosts) {
        if (hosts == null || hosts.length == 0) {
            return Collections.emptyList();
        }

        List<String> entries = new ArrayList<String>(hosts.length);
        for (String host : hosts) {
            if (host == null) {
                continue;
            }
            // One array element may hold several comma-separated hosts; each token is trimmed
            // before its brackets are stripped, so " [::1] " becomes "::1".
            String[] tokens = host.split(",");
            for (String token : tokens) {
                String entry = normalize(stripIpv6Brackets(token.trim()));
                if (entry.length() > 0) {
                    entries.add(entry);
                }
            }
        }
        return entries.isEmpty() ? Collections.<String>emptyList() : entries;
    }

    private static String stripIpv6Brackets(String entry) {
        // Only a bracket pair that encloses the whole string is removed; "[::1]:80" or a lone "["
        // is returned unchanged.
        if (entry.length() > 1 && entry.charAt(0) == '[' && entry.charAt(entry.length() - 1) == ']') {
            return entry.substring(1, entry.length() - 1);
        }
        return entry;
    }

    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    private static boolean isAllowAllEntry(String entry) {
        return "*".equals(entry);
    }

    private static boolean isSuffixWildcardEntry(String entry) {
        // Requires at least one character after "*.", so "*." on its own is not a suffix wildcard.
        return entry.startsWith("*.") && entry.length() > 2;
    }

    private static String[] toArray(List<String> entries) {
        return entries.toArray(new String[entries.size()]);
    }

    private static String joinEntries(List<String> entries) {
        StringBuilder builder = new StringBuilder();
        for (String entry : entries) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(entry);
        }
        return builder.toString();
    }

    private static void resolveExactEntry(String entry, Set<String> resolvedAddresses) {
        // Entries containing '*' or '/' are never passed to name resolution and reach the helper
        // only as written.
        if (entry.indexOf('*') >= 0 || entry.indexOf('/') >= 0) {
            return;
        }

        try {
            // For a literal address, getAllByName parses it without a lookup. An unknown name
            // drops only this entry's resolved addresses; the entry text itself still goes to the
            // exact helper.
            InetAddress[] addresses = InetAddress.getAllByName(entry);
            for (InetAddress address : addresses) {
                resolvedAddresses.add(normalizePeerHostAddress(address));
            }
        } catch (UnknownHostException e) {
            if (HTTPDebugLogger.isEnabled()) {
                HTTPDebugLogger.debug("Unable to resolve configured WebLogic proxy host '" + entry + "'", e);
            }
        }
    }

    private boolean isCachedWildcardHostAllowed(InetAddress peer) {
        String peerHostName = getHostStringWithoutReverseLookup(peer);
        return peerHostName != null && wildcardHostAllowList.isHostAllowed(peerHostName);
    }

    /**
     * InetAddress.toString() gives "name/literal" and never triggers a reverse lookup. When no
     * name is held, the text starts with '/', the separator index is 0, and the method returns
     * null.
     */
    private static String getHostStringWithoutReverseLookup(InetAddress peer) {
        String peerText = peer.toString();
        int addressSeparator = peerText.indexOf('/');
        if (addressSeparator <= 0) {
            return null;
        }

        String peerHostName = peerText.substring(0, addressSeparator);
        String normalizedHostName = normalize(stripIpv6Brackets(peerHostName));
        String normalizedHostAddress = normalizePeerHostAddress(peer);
        // A name that equals the address literal, after bracket stripping and lowercasing, adds
        // nothing and is treated as absent. Any returned name is lowercased like the entries.
        return normalizedHostName.equals(normalizedHostAddress) ? null : normalizedHostName;
    }

    /**
     * Lowercasing keeps IPv6 hex digits comparable with the lowercased configured entries.
     */
    private static String normalizePeerHostAddress(InetAddress address) {
        return normalize(address.getHostAddress());
    }
}
