/*
 * Splits a TLS or SSL cipher suite name into key exchange, bulk cipher and MAC once, at
 * construction. It then classifies the suite against fixed lists for approved use and FIPS use,
 * and for anonymous key exchange and null encryption. Signalling pseudo-suites skip parsing; they
 * count as approved and FIPS but never as anonymous or null. The FIPS test also asks JceConfig
 * which provider is installed, because RSA key exchange is rejected under Jipher. Equality,
 * ordering and hashing use only the original name, and the static policy helpers read system
 * properties once at class load.
 */
package weblogic.security.cryptoconfig.tls;

import java.util.Arrays;
import java.util.List;

import weblogic.security.cryptoconfig.JceConfig;

/**
 * CipherSuite utility
 */
public class CipherSuite implements Comparable<CipherSuite>
{
    // Properties
    private static final boolean disableNullCipher = Boolean.getBoolean("weblogic.security.disableNullCipher");
    /**
     * Boolean.getBoolean is true only when the property equals true, ignoring case. The value is
     * fixed at class load.
     */
    private static final boolean allowUnencryptedNullCipher = Boolean.getBoolean("weblogic.ssl.AllowUnencryptedNullCipher");
    private static final boolean anonymousCipherAllowed = Boolean.getBoolean("weblogic.security.SSL.AllowAnonymousCipher");

    // Constants
    private static final String[] SIGNALLING_CIPHER_SUITES = {
            "TLS_EMPTY_RENEGOTIATION_INFO_SCSV",
            "TLS_FALLBACK_SCSV" };
    /**
     * Matched as name suffixes in this order, and the first match wins.
     */
    private static final String[] HMAC_ALGS = { "SHA", "SHA256", "SHA384", "MD5", "NULL" };
    /**
     * The FIPS lists are broader than the approved lists. They add CBC ciphers, the SHA MAC,
     * static ECDH, DHE and RSA key exchange. The approved lists allow only ECDHE and AEAD ciphers,
     * including CHACHA20_POLY1305. NULL key exchange covers names without _WITH_.
     */
    private static final List<String> FIPS_KEYEX_ALGS =
            Arrays.asList("NULL", "ECDHE_ECDSA", "ECDHE_RSA", "ECDH_ECDSA", "ECDH_RSA", "DHE_RSA", "DHE_DSS", "RSA");
    private static final List<String> FIPS_CIPHER_ALGS =
            Arrays.asList("AES_128_GCM", "AES_256_GCM", "AES_128_CCM", "AES_256_CCM", "AES_128_CBC", "AES_256_CBC");
    private static final List<String> FIPS_HMAC_ALGS = Arrays.asList("SHA256", "SHA384", "SHA");
    private static final List<String> APPROVED_KEYEX_ALGS = Arrays.asList("NULL", "ECDHE_ECDSA", "ECDHE_RSA");
    private static final List<String> APPROVED_CIPHER_ALGS =
            Arrays.asList("AES_128_GCM", "AES_256_GCM", "AES_128_CCM", "AES_256_CCM", "CHACHA20_POLY1305");
    private static final List<String> APPROVED_HMAC_ALGS = Arrays.asList("SHA256", "SHA384");

    private final String name;
    private String keyEx;
    private String cipher;
    private String hmac;
    /**
     * When this is true, keyEx, cipher and hmac stay null, so the getters return null.
     */
    private boolean signalling = false;

    private static final boolean DEBUG = false;

    /**
     * Throws IllegalArgumentException from parseName for a null or malformed name.
     */
    public CipherSuite(final String name)
    {
        this.name = name;
        parseName();
    }

    private void parseName() throws IllegalArgumentException
    {
        if (name == null || (!name.startsWith("TLS_") && !name.startsWith("SSL_"))) {
            throw new IllegalArgumentException("Cipher suite name is invalid");
        }
        for (String scs : SIGNALLING_CIPHER_SUITES) {
            if (name.equals(scs)) {
                signalling = true;
                return;
            }
        }
        String[] parts;
        try {
            // Example: TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 drops the prefix to
            // ECDHE_RSA_WITH_AES_128_GCM_SHA256, then splits into ECDHE_RSA and
            // AES_128_GCM_SHA256.
            parts = name.split("_", 2)[1].split("_WITH_");
        } catch (Exception e) {
            throw new IllegalArgumentException("Cipher suite name is invalid");
        }
        String cipherAndHmac;
        // Names without _WITH_, such as TLS_AES_128_GCM_SHA256, get key exchange NULL and keep the
        // whole remainder.
        if (parts.length < 2) {
            keyEx = "NULL";
            cipherAndHmac = parts[0];
        } else {
            keyEx = parts[0];
            cipherAndHmac = parts[1];
        }
        // Example: the name TLS_ alone leaves an empty remainder and is rejected here.
        if (cipherAndHmac.equals("")) {
            throw new IllegalArgumentException("Cipher suite name is invalid");
        }
        for (String hm : HMAC_ALGS) {
            if (cipherAndHmac.endsWith(hm)) {
                hmac = hm;
                // AES_128_GCM_SHA256 split on _SHA256 leaves the cipher AES_128_GCM.
                cipher = cipherAndHmac.split("_" + hm)[0];
                break;
            }
        }
        // No MAC suffix: TLS_ECDHE_ECDSA_WITH_AES_128_CCM gets hmac NULL and cipher AES_128_CCM.
        if (cipher == null) {
            hmac = "NULL";
            cipher = cipherAndHmac;
        }
    }

    private void print() {
        if (signalling) {
            System.out.println("Cipher suite [" + name + "] Signalling only");
        } else {
            System.out.println("Cipher suite [" + name + "] Keyex=" + keyEx + ", Cipher=" + cipher + ", HMAC=" + hmac);
        }
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * isApproved
     * Cipher suite approved for operation in FIPS mode
     */
    public Boolean isApproved()
    {
        // Signalling suites are always "approved"
        if (signalling) {
            return true;
        }
        if (!APPROVED_KEYEX_ALGS.contains(keyEx)) {
            return false;
        }
        if (!APPROVED_CIPHER_ALGS.contains(cipher)) {
            return false;
        }
        // A NULL MAC passes only with a CCM cipher. So ECDHE_ECDSA with AES_128_CCM and NULL
        // passes, while ECDHE_RSA with AES_128_CBC and SHA fails at the cipher list.
        if (!APPROVED_HMAC_ALGS.contains(hmac) && !(hmac.equals("NULL") && cipher.endsWith("CCM"))) {
            return false;
        }
        return true;
    }

    public Boolean isNotApproved()
    {
        return !isApproved();
    }

    /**
     * isFips
     * Cipher suite approved as defined for the WebLogic runtime in fips140 mode
     */
    public Boolean isFips()
    {
        // Signalling suites are always "FIPS-140" compliant
        if (signalling) {
            return true;
        }
        if (!FIPS_KEYEX_ALGS.contains(keyEx)) {
            return false;
        }
        // Calls getType with no logger on every call, so a provider change is seen, and nothing is
        // logged.
        if (JceConfig.getType(null) == JceConfig.ConfigType.JIPHER && keyEx.equals("RSA")) {
            return false;
        }
        if (!FIPS_CIPHER_ALGS.contains(cipher)) {
            return false;
        }
        if (!FIPS_HMAC_ALGS.contains(hmac) && !(hmac.equals("NULL") && cipher.endsWith("CCM"))) {
            return false;
        }
        return true;
    }

    public Boolean isNonFips()
    {
        return !isFips();
    }

    public Boolean isAnon()
    {
        if (signalling) {
            return false;
        }
        // Example: TLS_DH_anon_WITH_AES_128_CBC_SHA parses to key exchange DH_anon.
        return keyEx.contains("anon");
    }

    public Boolean isNullEncryption()
    {
        if (signalling) {
            return false;
        }
        // Example: SSL_RSA_WITH_NULL_SHA parses to cipher NULL. The test is exact and
        // case-sensitive.
        return cipher.equals("NULL");
    }

    public Boolean isNotNullEncryption()
    {
        return !isNullEncryption();
    }

    public Boolean isSignalling()
    {
        return signalling;
    }

    public String getKeyExchange()
    {
        return keyEx;
    }

    public String getCipher()
    {
        return cipher;
    }

    public String getHmac()
    {
        return hmac;
    }

    /**
     * Is Null cipher allowed ?
     *
     * @return true if allowed
     */
    public static boolean isNullCipherAllowed()
    {
        // Only the allow flag alone yields true. Both flags set throws, and otherwise the result
        // is false.
        if (disableNullCipher) {
            if (allowUnencryptedNullCipher) {
                throw new IllegalArgumentException("Can not start SSL due to conflicting configuration "
                        + "- System configure parameter of weblogic.security.disableNullCipher = true, "
                        + "and configure parameter weblogic.security.ssl.allowUnencryptedNullCipher = true");
            }
            return false;
        } else {
            if (allowUnencryptedNullCipher) {
                return true;
            }
            return false;
        }
    }

    /**
     * Is Anonymous cipher allowed ?
     *
     * @return true if allowed
     */
    public static boolean isAnonymousCipherAllowed()
    {
        return anonymousCipherAllowed;
    }

    @Override
    public int compareTo(CipherSuite cs2)
    {
        // Case-sensitive lexicographic order on the name, consistent with equals and hashCode.
        return name.compareTo(cs2.name);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CipherSuite))
            return false;
        else
            return name.equals(((CipherSuite) o).name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

}
