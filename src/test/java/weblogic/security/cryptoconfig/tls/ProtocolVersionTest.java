/*
 * Parsing and ordering protocol versions, and the configured group, minimum and client protocols.
 */
package weblogic.security.cryptoconfig.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests of ProtocolVersion: parsing and validity, ordering and comparison, FIPS and approval, and
 * the values read from system properties, including the cached configured minimum, which a helper
 * resets by reflection.
 */
class ProtocolVersionTest {
    @Test
    void namesParseToComparableVersions() {
        // TLSv1 and TLSv1.0 parse to the same version.
        assertEquals(new ProtocolVersion("TLSv1"), new ProtocolVersion("TLSv1.0"));
        // toString returns the name as given, spaces and case included, while parsing tolerates
        // both.
        assertEquals(" tlsv1.2 ", new ProtocolVersion(" tlsv1.2 ").toString());
        assertTrue(ProtocolVersion.isValid("SSLv2Hello") && ProtocolVersion.isValid("TLSv1.3"));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolVersion(null));
        // Rejected forms include a missing, non-numeric or two-digit minor, a missing dot, an
        // underscore, majors 10 and 0, and the DTLS prefix.
        for (String invalid : new String[]{"TLSv", "TLSvX", "TLSv12", "TLSv1_2", "TLSv10.1", "TLSv0.1", "TLSv1.10", "TLSv1.x", "DTLSv1.2"}) {
            assertFalse(ProtocolVersion.isValid(invalid), invalid);
        }
    }

    @Test
    void versionsSortHighestFirstAndCompare() {
        List<ProtocolVersion> versions = new ArrayList<ProtocolVersion>();
        for (String name : new String[]{"SSLv3", "TLSv1.2", "SSLv2Hello", "TLSv1.3"}) {
            versions.add(new ProtocolVersion(name));
        }
        Collections.sort(versions);
        // Sorting puts SSLv2Hello first and then the versions from highest to lowest.
        assertEquals("[SSLv2Hello, TLSv1.3, TLSv1.2, SSLv3]", versions.toString());
        assertTrue(ProtocolVersion.SSLV3.lessThan(ProtocolVersion.TLSV1) && ProtocolVersion.TLSV1.greaterThan(ProtocolVersion.SSLV3));
        assertThrows(IllegalArgumentException.class, () -> ProtocolVersion.TLSV1.lessThan(null));
        // TLSv1.1 is neither FIPS nor approved; TLSv1.2 is both.
        assertFalse(new ProtocolVersion("TLSv1.1").isFips() || new ProtocolVersion("TLSv1.1").isApproved());
        assertTrue(new ProtocolVersion("TLSv1.2").isFips() && new ProtocolVersion("TLSv1.2").isApproved());
    }

    @Test
    void theGroupComesFromItsProperty() {
        // Values are matched exactly: lower-case "tls1" gives NONE, the same as an unset property.
        String[][] cases = {{"SSL3", "SSL"}, {"TLS1", "TLS"}, {"ALL", "ALL"}, {"tls1", "NONE"}};
        for (String[] c : cases) {
            System.setProperty("weblogic.security.SSL.protocolVersion", c[0]);
            assertEquals(c[1], ProtocolVersion.getConfiguredGroup().name());
        }
        System.clearProperty("weblogic.security.SSL.protocolVersion");
        assertEquals(ProtocolVersion.GROUP.NONE, ProtocolVersion.getConfiguredGroup());
    }

    /**
     * getConfiguredMinimum caches its first answer, so clearing the private checked flag forces a
     * fresh read of both properties.
     */
    private static String minimum(String property, boolean fips, boolean withDefault) throws Exception {
        Field checked = ProtocolVersion.class.getDeclaredField("minimumProtocolVersionChecked");
        checked.setAccessible(true);
        checked.set(null, false);
        if (property == null) {
            System.clearProperty("weblogic.security.SSL.minimumProtocolVersion");
        } else {
            System.setProperty("weblogic.security.SSL.minimumProtocolVersion", property);
        }
        System.setProperty("weblogic.security.fips140algorithmsonly", String.valueOf(fips));
        return ProtocolVersion.getConfiguredMinimum(withDefault);
    }

    @Test
    void theConfiguredMinimumIsRaisedInFipsModeAndCached() throws Exception {
        assertEquals("TLSv1.1", minimum("TLSv1.1", false, true));
        System.setProperty("weblogic.security.SSL.minimumProtocolVersion", "TLSv1.3");
        // Changing the property after the first read has no effect, because the cached TLSv1.1 is
        // returned.
        assertEquals("TLSv1.1", ProtocolVersion.getConfiguredMinimum(true), "cached");
        // FIPS mode raises TLSv1.1 to TLSv1.2 but leaves the higher TLSv1.3 alone.
        assertEquals("TLSv1.2", minimum("TLSv1.1", true, false));
        assertEquals("TLSv1.3", minimum("TLSv1.3", true, false));
        // An invalid name gives SSLv3 when no default is asked for.
        assertEquals("SSLv3", minimum("hello", false, false));
        assertNull(minimum(null, false, false));
        // With the property unset and FIPS off, asking with the default gives TLSv1.2 instead of
        // null.
        assertEquals("TLSv1.2", ProtocolVersion.getConfiguredMinimum(true));
        System.clearProperty("weblogic.security.fips140algorithmsonly");

        // Expects jdk.tls.client.protocols to be unset in the test JVM until the next line sets
        // it.
        assertFalse(ProtocolVersion.isClientProtocolsConfigured());
        System.setProperty("jdk.tls.client.protocols", "TLSv1.3");
        assertEquals("TLSv1.3", ProtocolVersion.getClientProtocols());
    }
}
