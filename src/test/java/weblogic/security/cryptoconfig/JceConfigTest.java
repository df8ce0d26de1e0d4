/*
 * The provider type and FIPS mode for each provider put first, the RSA key size constraint, and
 * the strict keystore rules.
 */
package weblogic.security.cryptoconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.jipher.provider.JipherJCE;
import weblogic.LogCapture;
import com.rsa.jsafe.provider.JsafeJCE;

/**
 * Tests of JceConfig that change process-wide state (the provider list, system properties and
 * Security properties) and restore it after each test. They fix how the type follows the first
 * provider (Jipher, BSAFE through JsafeJCE, or anything else), when FIPS mode is reported, that
 * FIPS mode appends one RSA key-size constraint to jdk.tls.disabledAlgorithms, and that strict
 * keystores admit only PKCS12.
 */
class JceConfigTest {
    /**
     * Read once when the class loads, so each test compares against, and is restored to, the JVM's
     * starting value.
     */
    private static final String DISABLED = Security.getProperty("jdk.tls.disabledAlgorithms");
    private static final String KEYSTORE_TYPE = Security.getProperty("keystore.type");

    @AfterEach
    void restore() {
        // Removing by name undoes any insertProviderAt from a test; a provider that was never
        // inserted is simply absent.
        Security.removeProvider("JipherJCE");
        Security.removeProvider("JsafeJCE");
        System.clearProperty("weblogic.security.fips140algorithmsonly");
        System.clearProperty("weblogic.security.fips140strictkeystores");
        System.clearProperty("com.rsa.cryptoj.fips140initialmode");
        Security.setProperty("jdk.tls.disabledAlgorithms", DISABLED);
        Security.setProperty("keystore.type", KEYSTORE_TYPE);
        // Reset to "FIPS", the value under which the Jipher test expects its checks to pass.
        Security.setProperty("jipher.fips.enforcement", "FIPS");
    }

    @Test
    void anotherProviderIsFipsOnlyWhenForcedAndTheRsaConstraintIsAddedOnce() {
        // With neither provider inserted the type is OTHER, shown as "Unknown", and FIPS is off.
        assertEquals(JceConfig.ConfigType.OTHER, JceConfig.getType(null));
        assertEquals("Unknown", JceConfig.getTypeString());
        assertFalse(JceConfig.isFips());
        assertEquals(DISABLED, Security.getProperty("jdk.tls.disabledAlgorithms"));

        // Upper-case "TRUE" still turns FIPS on, so this property is not compared
        // case-sensitively.
        System.setProperty("weblogic.security.fips140algorithmsonly", "TRUE");
        assertTrue(JceConfig.isFips());
        // Two calls followed by one appended constraint show that a second call does not append it
        // again.
        assertTrue(JceConfig.isFips());
        assertEquals(DISABLED + ", RSA keySize < 2048", Security.getProperty("jdk.tls.disabledAlgorithms"));
    }

    @Test
    void anRsaConstraintBelow2048IsRefused() {
        System.setProperty("weblogic.security.fips140algorithmsonly", "true");
        // A constraint of 3072 is already stricter than 2048, so it is left as it is; 1024 is
        // weaker and makes isFips throw.
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, RSA keySize < 3072");
        assertTrue(JceConfig.isFips());
        assertEquals("SSLv3, RSA keySize < 3072", Security.getProperty("jdk.tls.disabledAlgorithms"));
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, RSA keySize < 1024");
        assertThrows(RuntimeException.class, JceConfig::isFips);
    }

    @Test
    void jipherFirstRunsItsKnownAnswerTestAndRefusesAnInvalidMode() {
        Security.insertProviderAt(new JipherJCE(), 1);
        assertEquals("Jipher", JceConfig.getTypeString());
        Logger logger = Logger.getLogger("JceConfigTest");
        // ALL lets the log call's messages through, so both the known-answer test result and the
        // FIPS mode line reach the captured list.
        logger.setLevel(Level.ALL);
        List<String> lines = LogCapture.capture(logger);
        JceConfig.log(logger);
        assertTrue(lines.containsAll(List.of("Jipher FIPS validity check passed", "JceConfig is in FIPS mode")), lines.toString());

        // Lower-case "fips" is refused, so this value is compared case-sensitively, unlike the
        // WebLogic property above.
        Security.setProperty("jipher.fips.enforcement", "fips");
        assertThrows(RuntimeException.class, JceConfig::isFips);
    }

    @Test
    void bsafeFirstFollowsTheCryptoJMode() {
        // With JsafeJCE first, FIPS follows the Crypto-J initial mode: off when unset, on for both
        // FIPS140_MODE and FIPS140_SSL_MODE.
        Security.insertProviderAt(new JsafeJCE(), 1);
        assertEquals(JceConfig.ConfigType.BSAFE, JceConfig.getType(null));
        assertFalse(JceConfig.isFips());
        System.setProperty("com.rsa.cryptoj.fips140initialmode", "FIPS140_MODE");
        assertTrue(JceConfig.isFips());
        System.setProperty("com.rsa.cryptoj.fips140initialmode", "FIPS140_SSL_MODE");
        assertTrue(JceConfig.isFips());
    }

    @Test
    void strictKeystoresRequirePkcs12() {
        // Outside FIPS mode any keystore type is allowed, JKS included.
        assertTrue(JceConfig.isKeyStoreAllowed("JKS"), "not in FIPS mode");
        Security.insertProviderAt(new JipherJCE(), 1);
        System.setProperty("weblogic.security.fips140strictkeystores", "true");
        Security.setProperty("keystore.type", "jks");
        // With strict keystores the default keystore type must be PKCS12; jks makes the FIPS check
        // throw.
        assertThrows(RuntimeException.class, JceConfig::isFips);

        Security.setProperty("keystore.type", "PKCS12");
        assertFalse(JceConfig.isKeyStoreAllowed("JKS"));
        // The type comparison ignores case, and a null type is allowed.
        assertTrue(JceConfig.isKeyStoreAllowed("pkcs12"));
        assertTrue(JceConfig.isKeyStoreAllowed(null));
    }
}
