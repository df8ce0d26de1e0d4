/*
 * Parsing cipher suite names and classifying them, with null and anonymous suites allowed by the
 * system properties (read when CipherSuite loads).
 */
package weblogic.security.cryptoconfig.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;

import org.junit.jupiter.api.Test;

import com.oracle.jipher.provider.JipherJCE;

/**
 * Tests of CipherSuite name parsing and classification. The static block runs before any test and
 * sets both allow properties, which only has an effect if CipherSuite has not yet been loaded in
 * this JVM. Parsing is checked through the key exchange, cipher and MAC parts, with a part that a
 * name lacks reported as NULL.
 */
class CipherSuiteTest {
    static {
        System.setProperty("weblogic.ssl.AllowUnencryptedNullCipher", "true");
        System.setProperty("weblogic.security.SSL.AllowAnonymousCipher", "true");
    }

    private static void assertParts(String name, String keyEx, String cipher, String hmac) {
        CipherSuite suite = new CipherSuite(name);
        // Joining the three parts into one string makes a failure show all of them at once.
        assertEquals(keyEx + " " + cipher + " " + hmac, suite.getKeyExchange() + " " + suite.getCipher() + " " + suite.getHmac());
    }

    @Test
    void namesSplitIntoKeyExchangeCipherAndMac() {
        assertParts("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "ECDHE_RSA", "AES_128_GCM", "SHA256");
        // A TLS 1.3 name has no WITH and no key exchange, so that part reads NULL.
        assertParts("TLS_AES_256_GCM_SHA384", "NULL", "AES_256_GCM", "SHA384");
        // CCM names end at the cipher, leaving the MAC part NULL.
        assertParts("TLS_ECDHE_ECDSA_WITH_AES_128_CCM", "ECDHE_ECDSA", "AES_128_CCM", "NULL");
        assertParts("SSL_RSA_WITH_NULL_SHA", "RSA", "NULL", "SHA");

        CipherSuite signalling = new CipherSuite("TLS_FALLBACK_SCSV");
        // The signalling value counts as approved and FIPS, and as neither anonymous nor null.
        assertTrue(signalling.isSignalling() && signalling.isApproved() && signalling.isFips());
        assertFalse(signalling.isAnon() || signalling.isNullEncryption());

        for (String invalid : new String[]{null, "FOO_BAR", "TLS_"}) {
            // Null, a name without the expected shape, and a bare prefix are all refused; the name
            // is the assertion message.
            assertThrows(IllegalArgumentException.class, () -> new CipherSuite(invalid), invalid);
        }
    }

    @Test
    void suitesAreClassifiedAsApprovedFipsAnonymousOrNull() {
        assertTrue(new CipherSuite("TLS_ECDHE_ECDSA_WITH_AES_128_CCM").isApproved());
        CipherSuite cbc = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
        // A CBC suite is FIPS yet not approved, so approval is the narrower class.
        assertTrue(cbc.isFips() && cbc.isNotApproved());
        assertTrue(new CipherSuite("TLS_ECDHE_RSA_WITH_RC4_128_SHA").isNonFips());
        assertTrue(new CipherSuite("TLS_DH_anon_WITH_AES_128_CBC_SHA").isAnon());
        assertTrue(new CipherSuite("SSL_RSA_WITH_NULL_SHA").isNullEncryption());
        // Two suites built from the same name are equal, so equality goes by name rather than
        // identity.
        assertEquals(new CipherSuite("TLS_AES_128_GCM_SHA256"), new CipherSuite("TLS_AES_128_GCM_SHA256"));

        CipherSuite rsa = new CipherSuite("TLS_RSA_WITH_AES_128_GCM_SHA256");
        assertTrue(rsa.isFips());
        Security.insertProviderAt(new JipherJCE(), 1);
        try {
            // The same instance answers differently once Jipher is first, so isFips consults the
            // provider list on each call; finally restores the list for later tests.
            assertFalse(rsa.isFips(), "RSA key exchange is not FIPS under Jipher");
        } finally {
            Security.removeProvider("JipherJCE");
        }
    }

    @Test
    void nullAndAnonymousSuitesFollowTheProperties() {
        assertTrue(CipherSuite.isNullCipherAllowed());
        assertTrue(CipherSuite.isAnonymousCipherAllowed());
    }
}
