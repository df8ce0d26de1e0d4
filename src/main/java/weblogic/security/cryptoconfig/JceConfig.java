/*
 * Works out which JCE provider sits first in the security provider list, and decides whether the
 * runtime is in FIPS-140 mode. isFips is the hub. getType picks BSAFE, Jipher or other, and then
 * provider-specific reflective checks run. After those come the default keystore type check and
 * the RSA key size check on jdk.tls.disabledAlgorithms, and the RSA check may add to that security
 * property. Most failed checks throw RuntimeException instead of returning false, so a caller's
 * startup stops. Messages go to a class-wide logger whose level is set once at class load, unless
 * the caller passes its own logger.
 */
package weblogic.security.cryptoconfig;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JceConfig utility
 *
 * Includes:
 * <ul>
 * <li> Details of WebLogic JCE providers Jipher and BSAFE </li>
 * <li> FIPS-140 module configuration and status methods </li>
 * </ul>
 */
public abstract class JceConfig
{
    private static final Logger defaultLogger = Logger.getLogger(JceConfig.class.getPackage().getName());	

    private static final String KEYSTORE_TYPE_PROPERTY = "keystore.type";

    protected static final String JIPHER_JCE_CLASS = "com.oracle.jipher.provider.JipherJCE";
    protected static final String JIPHER_JCE_NAME = "JipherJCE";
    private static final String JIPHER_FIPS_ENFORCEMENT_PROP = "jipher.fips.enforcement";

    protected static final String BSAFE_JCE_CLASS = "com.rsa.jsafe.provider.JsafeJCE";
    protected static final String BSAFE_JCE_NAME = "JsafeJCE";
    protected static final String BSAFE_JSSE_CLASS = "com.rsa.jsse.JsseProvider";
    protected static final String BSAFE_JSSE_NAME = "JsseProvider";

    private static final String BSAFE_FIPS_MODE_PROPERTY = "com.rsa.cryptoj.fips140initialmode";

    private static final String FIPS_ALGORITHMS_PROPERTY = "weblogic.security.fips140algorithmsonly";
    private static final String FIPS_STRICT_KEYSTORES_PROPERTY = "weblogic.security.fips140strictkeystores";

    public static enum ConfigType {
        BSAFE, JIPHER, OTHER 
    }

    /**
     * Makes the missing strict-keystores warning appear at most once, even though isFips may run
     * many times.
     */
    private static boolean keystoreWarningLogged = false;

    static
    {
        // Any value of the debug property, even an empty one, selects FINEST. Otherwise WARNING
        // hides every INFO status message sent to this logger.
        if (System.getProperty("weblogic.debug.DebugJceConfig") == null) {
            defaultLogger.setLevel(Level.WARNING);
        } else {
            defaultLogger.setLevel(Level.FINEST);
        }
    }

    /**
     * Together with the abstract modifier, this prevents instances and subclasses, so only the
     * static members are used.
     */
    private JceConfig()
    {
        // just a static constants and methods class
    }

    /**
     * Log details of WebLogic JCE providers to the given logger,
     * or to this class default logger if none is given
     */
    public static void log(Logger logger)
    {
        // The boolean result is discarded, because the call is made for its logging. It can still
        // throw, just as isFips does.
        if (logger != null) {
            isFips(logger);
        } else {
            isFips();
        }
    }

    public static ConfigType getType(Logger logger)
    {
        // Only the highest-priority provider, at index 0, decides. A Jipher or BSAFE provider
        // installed lower in the list gives OTHER. The name comparison is exact and
        // case-sensitive.
        Provider first = Security.getProviders()[0];
        if (first.getName().equals(JIPHER_JCE_NAME)) {
            if (logger != null) {
                logger.log(Level.INFO, "JceConfig is Jipher");
            }
            return ConfigType.JIPHER;
        } else if (first.getName().equals(BSAFE_JCE_NAME)) {
            if (logger != null) {
                logger.log(Level.INFO, "JceConfig is BSAFE");
            }
            return ConfigType.BSAFE;
        } else {
            if (logger != null) {
                logger.log(Level.INFO, "JceConfig is unknown");
            }
            return ConfigType.OTHER;
        }
    }

    public static String getTypeString()
    {
        // Goes through the default logger, so its level decides whether the INFO line appears.
        switch (getType(defaultLogger)) {
            case JIPHER:
                return "Jipher";
            case BSAFE:
                return "BSAFE";
            default:
                return "Unknown";
        }
    }

    private static boolean checkBsafeJceFips(Logger logger)
    {
        Method m;
        int fips_mode, fips_ssl_mode, current_mode;
        try {
            // Reaches BSAFE only through reflection. Any failure, such as a missing class or field
            // or a non-Integer result, becomes a RuntimeException without the cause attached.
            Class<?> c = Class.forName("com.rsa.jsafe.CryptoJ");
            m = c.getMethod("getMode");
            fips_mode = c.getDeclaredField("FIPS140_MODE").getInt(null);
            fips_ssl_mode = c.getDeclaredField("FIPS140_SSL_MODE").getInt(null);
            current_mode = ((Integer) m.invoke(null)).intValue();
        } catch (Exception e) {
            throw new RuntimeException("Failed to determine BSAFE Crypto-J FIPS mode");
        }
        // Either FIPS140_MODE or FIPS140_SSL_MODE counts as FIPS. Any other mode returns false,
        // and isFips then returns false without throwing.
        if (current_mode == fips_mode) {
            logger.log(Level.INFO, "BSAFE Crypto-J is in FIPS mode");
        } else if (current_mode == fips_ssl_mode) {
            logger.log(Level.INFO, "BSAFE Crypto-J is in FIPS SSL mode");
        } else {
            logger.log(Level.INFO, "BSAFE Crypto-J is in non-FIPS mode");
            return false;
        }
        return true;
    }

    private static void checkBsafeJsseFips(Logger logger)
    {
        boolean isFips;
        try {
            Class<?> sslj = Class.forName("com.rsa.jsse.SSLJVersion");
            Method m = sslj.getMethod("isFIPS140Compliant");
            isFips = ((Boolean)m.invoke(null)).booleanValue();
        } catch (Exception e) {
            throw new RuntimeException("Failed to determine BSAFE SSL-J FIPS compliance");
        }    	
        // Unlike the Crypto-J check, a non-compliant SSL-J throws instead of returning false. So
        // Crypto-J in FIPS mode together with non-compliant SSL-J aborts the caller.
        if (isFips) {
            logger.log(Level.INFO, "BSAFE SSL-J is FIPS compliant");
        } else {
            throw new RuntimeException("BSAFE SSL-J is not FIPS compliant");
        }
    }

    private static void checkJipherJceFips(Logger logger)
    {
        boolean isFips;
        try {
            Class<?> c = Class.forName(JIPHER_JCE_CLASS);
            Method m = c.getMethod("isFipsValid");
            // isFipsValid is called on whichever provider serves SHA256 digests. If that provider
            // is not a JIPHER_JCE_CLASS instance, invoke fails and the failure is wrapped with its
            // message.
            isFips = ((Boolean)m.invoke(MessageDigest.getInstance("SHA256").getProvider())).booleanValue();
        } catch (Exception e) {
            throw new RuntimeException("Jipher FIPS-140 module: Failed to determine FIPS compliance: " + e.getMessage());
        }
        if (isFips) {
            logger.log(Level.INFO, "Jipher FIPS validity check passed");
            // Read from the security properties, not the system properties. null counts as the
            // default mode. Only the exact strings FIPS or FIPS_STRICT are accepted, so lowercase
            // fips throws.
            String mode = Security.getProperty(JIPHER_FIPS_ENFORCEMENT_PROP);
            if (mode == null) {
                logger.log(Level.INFO, "Jipher FIPS-140 mode is <Default>");
            } else if (mode.equals("FIPS") || mode.equals("FIPS_STRICT")) {
                logger.log(Level.INFO, "Jipher FIPS-140 mode is " + mode);
            } else {
                throw new RuntimeException("Jipher FIPS-140 module: Invalid operating mode " + mode);
            }
        } else {
            throw new RuntimeException("Jipher FIPS-140 module: FIPS compliance check failed");
        }
    }

    private static boolean isFipsAlgorithmsPropertySet()
    {
        String val = System.getProperty(FIPS_ALGORITHMS_PROPERTY);
        // equalsIgnoreCase means TRUE also counts. Any other value, including empty, is false.
        return val != null && val.equalsIgnoreCase("true");
    }

    private static boolean isFipsStrictKeystoresPropertySet()
    {
        String val = System.getProperty(FIPS_STRICT_KEYSTORES_PROPERTY);
        return val != null && val.equalsIgnoreCase("true");
    }

    public static boolean isKeyStoreAllowed(String type)
    {
        // isFips() is evaluated first on every call, so each call repeats the provider checks and
        // logging, and may throw or edit jdk.tls.disabledAlgorithms. Example in FIPS mode with the
        // strict property set: JKS gives false, while PKCS12 or null give true.
        return !isFips() || !isFipsStrictKeystoresPropertySet() || type == null || "pkcs12".equalsIgnoreCase(type);
    }

    private static void checkKeyStoreDefault(Logger logger)
    {
        // Without the strict property this only warns. With it, the keystore.type security
        // property must equal pkcs12 in any case, or an error is printed to stdout and an
        // exception thrown.
        if (!isFipsStrictKeystoresPropertySet()) {
            if (!keystoreWarningLogged) {
                logger.log(Level.WARNING, "Setting " + FIPS_STRICT_KEYSTORES_PROPERTY + " is recommended when running in FIPS operating mode.\n" +
                        "This also requires the default keystore type to be PKCS#12 for strict compliance.");
                keystoreWarningLogged = true;
            }
        } else {
            String type = Security.getProperty(KEYSTORE_TYPE_PROPERTY);
            if (type != null && type.equalsIgnoreCase("pkcs12")) {
                logger.log(Level.INFO, "Using FIPS compatible KeyStore default type PKCS#12");
            } else {
                System.out.println("*** ERROR: Default keystore type is required to be PKCS#12 for FIPS strict operating mode ***");
                throw new RuntimeException("Default keystore type is required to be PKCS#12 for FIPS strict operating mode");
            }
        }
    }

    public static boolean isFips()
    {
        return isFips(defaultLogger);
    }

    private static boolean isFips(Logger logger)
    {
        // fips stays true except on the final branch. testProp marks FIPS that was forced by the
        // property alone.
        boolean fips = true;
        boolean testProp = false;
        ConfigType type = getType(logger);
        if (type == ConfigType.BSAFE) {
            // Crypto-J outside FIPS mode returns early, skipping the SSL-J, keystore and RSA
            // checks and the final log line.
            if (!checkBsafeJceFips(logger)) {
                return false;
            }
            checkBsafeJsseFips(logger);
        } else if (type == ConfigType.JIPHER) {
            checkJipherJceFips(logger);
        } else if (isFipsAlgorithmsPropertySet()) {
            logger.log(Level.WARNING, "Using FIPS algorithms only via property " + FIPS_ALGORITHMS_PROPERTY);
            testProp = true;
        } else {
            logger.log(Level.INFO, "FIPS compliant operation not available for configuration type " + type);
            fips = false;
        }
        if (fips && !testProp) {
            checkKeyStoreDefault(logger);
        }
        /*
         * If we are running in fips mode, check if RSA keySize constraint
         * value in jdk.tls.disabledAlgorithm property is less than 2048.
         * Throw an exception if the value entered is less than 2048. If 
         * there are no RSA keySize constraint value, set jdk.tls.disabledAlgorithm
         * property to ( "RSA keySize < 2048"). If a value other than 2048 is
         * needed, user should explicitly set the RSA key Size value in the
         * property jdk.tls.disabledAlgorithm in java.security file.
         */	
        if(fips) {
            // Can append to a JVM-wide security property, so calling isFips has global side
            // effects.
            checkRSAKeySizeForFIPS(logger);
        }
        logger.log(Level.INFO, "JceConfig is in " + (fips?"FIPS":"non-FIPS") + " mode");
        return fips;
    }

    private static void checkRSAKeySizeForFIPS(Logger logger) {
        String tlsDisabledAlgo = Security.getProperty("jdk.tls.disabledAlgorithms");
        if (tlsDisabledAlgo == null) {
            tlsDisabledAlgo ="";
        }
        // Each comma-separated constraint is examined on its own. A null property is treated as
        // empty.
        String[] constraintList = tlsDisabledAlgo.split(",");
        String keySize = null;
        for (String constraint : constraintList) {
            if (constraint.contains("RSA keySize <")) {
                String[] keySizeString = constraint.split(" ");
                // the constraint value is the last space separated token
                if (keySizeString.length != 0) {			
                    // Example: " RSA keySize < 1024" splits into "", RSA, keySize, <, 1024. The
                    // last token, 1024, is below 2048, so it logs SEVERE and throws. "RSA keySize
                    // < 3072" passes and sets keySize, so nothing is appended. A non-numeric last
                    // token lets NumberFormatException from parseInt propagate.
                    keySize = keySizeString[keySizeString.length-1];
                    if(keySize != null && Integer.parseInt(keySize) < 2048) {
                        logger.log(Level.SEVERE, 
                                "RSA keySize constraint value in jdk.tls.disabledAlgorithm in java.security does not meet FIPS requirements. Please make the RSA keySize value 2048 or higher and restart the server");
                        throw new RuntimeException("RSA keySize constraint value in jdk.tls.disabledAlgorithm in java.security does not meet FIPS requirements. Please make the RSA keySize value 2048 or higher and restart the server");
                    }
                }
            }
        }		

        /* 
         * if RSA keySize is not in jdk.tls.disabledAlgorithms
         * property, add one with its value to be 2048
         */
        if (keySize == null) {
            // Example: "SSLv3, RC4" becomes "SSLv3, RC4, RSA keySize < 2048". Later calls then
            // find the constraint and do not append it again.
            String tlsDisabledAlgoMod = tlsDisabledAlgo.concat(", RSA keySize < 2048");
            Security.setProperty("jdk.tls.disabledAlgorithms", tlsDisabledAlgoMod);
        }
    }
}
