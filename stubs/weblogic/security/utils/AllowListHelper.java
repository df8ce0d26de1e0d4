/*
 * Stand-in for the host server's host allow list. Entries are comma-separated and compared without
 * regard to case: "*" allows every host, "*.suffix" allows names ending in ".suffix", an entry with
 * "/" allows the addresses of that IPv4 or IPv6 subnet, and any other entry allows that exact name
 * or address. A null or empty list allows nothing. Only address literals are parsed; no name is
 * looked up.
 */
package weblogic.security.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class AllowListHelper {
    private static final Pattern IPV4_LITERAL = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private final List<String> entries = new ArrayList<String>();

    private AllowListHelper() {
    }

    public static AllowListHelper parseHostAllowList(String commaSeparated) {
        AllowListHelper helper = new AllowListHelper();
        if (commaSeparated != null) {
            for (String entry : commaSeparated.split(",")) {
                entry = entry.trim().toLowerCase(Locale.ROOT);
                if (entry.length() > 0) {
                    helper.entries.add(entry);
                }
            }
        }
        return helper;
    }

    public boolean isHostAllowed(String host) {
        if (host == null) {
            return false;
        }
        String candidate = host.trim().toLowerCase(Locale.ROOT);
        for (String entry : entries) {
            if (entry.equals("*") || entry.equals(candidate)
                    || (entry.startsWith("*.") && candidate.endsWith(entry.substring(1)))
                    || (entry.indexOf('/') > 0 && isInSubnet(candidate, entry))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInSubnet(String host, String subnet) {
        int slash = subnet.indexOf('/');
        byte[] address = toAddress(host);
        byte[] network = toAddress(subnet.substring(0, slash));
        if (address == null || network == null || address.length != network.length) {
            return false;
        }
        int prefix;
        try {
            prefix = Integer.parseInt(subnet.substring(slash + 1));
        } catch (NumberFormatException e) {
            return false;
        }
        for (int bit = 0; bit < prefix && bit < address.length * 8; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((address[bit / 8] & mask) != (network[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    /** The bytes of an address literal, or null for anything else (no name lookup is made). */
    private static byte[] toAddress(String literal) {
        if (literal.indexOf(':') < 0 && !IPV4_LITERAL.matcher(literal).matches()) {
            return null;
        }
        try {
            return InetAddress.getByName(literal).getAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
