/*
 * The protocol versions to enable for a minimum and a group, and the list operations.
 */
package weblogic.security.cryptoconfig.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Tests of which protocol versions TLSProtocolVersions enables for a minimum within the supported
 * list and the configured group, and of its list operations. The properties a test sets are
 * cleared after each test.
 */
class TLSProtocolVersionsTest {
    /**
     * TLSv1.2 is absent, and the invalid name and null are expected to be dropped from every
     * result.
     */
    private static final String[] SUPPORTED = {"SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.3", "bogus", null};

    private static String[] enabled(String minimum) {
        return TLSProtocolVersions.getJSSEEnabledProtocolVersions(minimum, SUPPORTED, null);
    }

    @AfterEach
    void clearProperties() {
        System.clearProperty("weblogic.security.SSL.protocolVersion");
        System.clearProperty("weblogic.security.fips140algorithmsonly");
    }

    @Test
    void theMinimumFallsToTheNearestLowerSupportedVersionOnlyWhenNoneIsHigher() {
        // TLSv1.2 is unsupported, and because TLSv1.3 lies above it, the lower TLSv1.1 is not
        // brought in.
        assertArrayEquals(new String[]{"TLSv1.3"}, enabled("TLSv1.2"), "TLSv1.1 stays below the floor");
        assertArrayEquals(new String[]{"TLSv1.3"}, enabled("TLSv1.4"), "nothing reaches TLSv1.4");
        // An invalid minimum is treated as TLSv1.2, which again gives only TLSv1.3.
        assertArrayEquals(new String[]{"TLSv1.3"}, enabled("hello"), "an invalid minimum gives TLSv1.2");
        assertArrayEquals(new String[]{"TLSv1.3"}, enabled("SSLv2Hello"));
        // SSLv2Hello is left out here although it sorts first.
        assertArrayEquals(new String[]{"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.3"}, enabled("SSLv3"));
        // An empty supported list is refused, and a null minimum ends in a NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> TLSProtocolVersions.getJSSEEnabledProtocolVersions("TLSv1.2", new String[0], null));
        assertThrows(NullPointerException.class, () -> enabled(null));
    }

    @Test
    void theGroupNarrowsTheVersions() {
        System.setProperty("weblogic.security.SSL.protocolVersion", "TLS1");
        // The TLS1 group drops SSLv3, the SSL3 group keeps only SSLv3, and the ALL group adds
        // SSLv2Hello.
        assertArrayEquals(new String[]{"TLSv1", "TLSv1.1", "TLSv1.3"}, enabled("SSLv3"));
        System.setProperty("weblogic.security.SSL.protocolVersion", "SSL3");
        assertArrayEquals(new String[]{"SSLv3"}, enabled("SSLv3"));
        // A minimum above everything the SSL group allows returns the shared EMPTY instance.
        assertSame(TLSProtocolVersions.EMPTY, TLSProtocolVersions.getVersions("TLSv1", SUPPORTED, null));
        System.setProperty("weblogic.security.SSL.protocolVersion", "ALL");
        assertArrayEquals(new String[]{"SSLv2Hello", "TLSv1.3"}, enabled("TLSv1.3"));
    }

    @Test
    void modeFiltersAndListOperations() {
        TLSProtocolVersions versions = new TLSProtocolVersions(new String[]{"TLSv1.1", "TLSv1.3", "TLSv1.2"});
        // Outside FIPS mode filterByMode returns the same instance; the property set next has no
        // finally block and is cleared after the test.
        assertSame(versions, versions.filterByMode());
        System.setProperty("weblogic.security.fips140algorithmsonly", "true");
        assertEquals("TLSv1.3,TLSv1.2", versions.filterByMode().toString());
        assertEquals("TLSv1.3,TLSv1.2", versions.filterByApproved().toString());

        // Adding a version that is already present returns the same instance.
        assertSame(versions, versions.add(new ProtocolVersion("TLSv1.2")));
        // TLSv1.1 is still present, so the FIPS filters above left this list unchanged.
        assertEquals("TLSv1.3,TLSv1.2,TLSv1.1,SSLv3", versions.add(ProtocolVersion.SSLV3).sort().toString());
        // Removing TLSv1.1 and filtering to TLSv1.4 leaves nothing, which prints as an empty
        // string.
        assertEquals("", versions.remove(new ProtocolVersion("TLSv1.1")).filter(new ProtocolVersion("TLSv1.4")).toString());
    }
}
