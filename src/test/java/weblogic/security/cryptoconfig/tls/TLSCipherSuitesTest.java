/*
 * Filtering and combining cipher suite lists.
 */
package weblogic.security.cryptoconfig.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * Tests of TLSCipherSuites over one fixture of five suites, one per class: approved GCM, FIPS-only
 * CBC, non-FIPS RC4, anonymous, and null encryption. Each filter is expected to keep the input
 * order.
 */
class TLSCipherSuitesTest {
    private static final String GCM = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
    private static final String CBC = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";
    private static final String RC4 = "TLS_ECDHE_RSA_WITH_RC4_128_SHA";
    private static final String ANON = "TLS_DH_anon_WITH_AES_128_CBC_SHA";
    private static final String NULL = "SSL_RSA_WITH_NULL_SHA";
    private final TLSCipherSuites suites = new TLSCipherSuites(new String[]{GCM, CBC, RC4, ANON, NULL});

    @Test
    void filtersKeepTheSuitesOfTheirKind() {
        assertArrayEquals(new String[]{GCM}, suites.filterByApproved().asStrings());
        assertArrayEquals(new String[]{GCM, CBC}, suites.getFIPSCiphers().asStrings());
        assertArrayEquals(new String[]{NULL}, suites.getNullCiphers().asStrings());
        assertArrayEquals(new String[]{ANON}, suites.getAnonCiphers().asStrings());
        // Filtering by the string "fips" is expected to keep all five suites.
        assertArrayEquals(suites.asStrings(), suites.filter("fips").asStrings());
        // An empty result yields null from asStrings, not an empty array.
        assertNull(suites.getAnonCiphers().getNullCiphers().asStrings());
    }

    @Test
    void filterByModeFiltersOnlyInFipsMode() {
        // Outside FIPS mode filterByMode returns the same instance; inside it, only the FIPS
        // suites remain.
        assertSame(suites, suites.filterByMode());
        System.setProperty("weblogic.security.fips140algorithmsonly", "true");
        try {
            assertArrayEquals(new String[]{GCM, CBC}, suites.filterByMode().asStrings());
        } finally {
            System.clearProperty("weblogic.security.fips140algorithmsonly");
        }
    }

    @Test
    void combineAppendsOnlyTheMissingSuites() {
        TLSCipherSuites other = new TLSCipherSuites(new String[]{CBC, "TLS_AES_128_GCM_SHA256"});
        // combine keeps this list's order and appends only the other list's suites that are
        // missing, so CBC appears once.
        assertArrayEquals(new String[]{GCM, CBC, RC4, ANON, NULL, "TLS_AES_128_GCM_SHA256"}, suites.combine(other).asStrings());
    }
}
