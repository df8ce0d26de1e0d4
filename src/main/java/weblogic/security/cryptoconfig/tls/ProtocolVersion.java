/*
 * Turns an SSL/TLS protocol name into an integer ordinal so that versions can be compared. It also
 * derives the configured minimum version and the SSLEngine protocol group from system properties.
 * The constructor is the only parser, and isValid, equality, hashing and ordering all work through
 * the ordinal, while toString keeps the caller's spelling. getConfiguredMinimum combines the
 * minimum-version property with JceConfig.isFips and caches the outcome in static fields after its
 * first completed run. isFips and isApproved compare against TLSv1.2 constants.
 */
package weblogic.security.cryptoconfig.tls;

import java.util.Locale;

import weblogic.security.cryptoconfig.JceConfig;

/**
 * ProtocolVersion - TLS utility
 */
public class ProtocolVersion implements Comparable<ProtocolVersion>
{
    // Constants
    public static final String DEFAULT_MIN_PROTOCOL = "TLSv1.2";

    public static final ProtocolVersion SSLV2HELLO = new ProtocolVersion("SSLv2Hello");
    public static final ProtocolVersion SSLV3 = new ProtocolVersion("SSLv3");
    public static final ProtocolVersion TLSV1 = new ProtocolVersion("TLSv1");

    /**
     * Ordinal 0 lies below every TLS version; SSLv2Hello, at 100, ranks above them all.
     */
    public static final ProtocolVersion LOWEST = SSLV3;

    // DEFAULT MINIMUMS - Result for when configured value is not set (actual min checked separately)
    public static final ProtocolVersion DEFAULT_MIN = new ProtocolVersion(DEFAULT_MIN_PROTOCOL);
    /**
     * Three separate instances, all with ordinal 12, so they are equal to one another under
     * equals.
     */
    public static final ProtocolVersion DEFAULT_MIN_APPROVED = new ProtocolVersion(DEFAULT_MIN_PROTOCOL);
    public static final ProtocolVersion DEFAULT_MIN_FIPS = new ProtocolVersion(DEFAULT_MIN_PROTOCOL);

    // Java runtime property for SSL client
    public static final String JDK_TLS_CLIENT_PROTOCOLS_PROP = "jdk.tls.client.protocols";

    // WebLogic Managed Server configuration properties
    private static final String MINIMUM_VERSION_PROP = "weblogic.security.SSL.minimumProtocolVersion";
    private static final String VERSION_GROUP_PROP = "weblogic.security.SSL.protocolVersion";

    // Enum: Allowed SSLEngine protocol combinations
    public static enum GROUP {TLS, SSL, ALL, NONE}

    // Ordinals: SSLv3 is 0, TLSvM.N is M * 10 + N (single digit major and minor),
    // SSLv2Hello sorts above all of them
    private static final byte SSLV3_ORDINAL = 0;
    private static final byte SSLV2HELLO_ORDINAL = 100;
    private static final byte TLS_MAJOR_VERSION_ORDINAL_MULTIPLIER = 10;

    /** Cache of minimum protocol version after processing */
    private static boolean minimumProtocolVersionChecked = false;
    /**
     * Stays null when no minimum is configured and FIPS is off.
     */
    private static String minimumProtocolVersion = null;

    /**
     * Equals SSLv3 0, SSLv2Hello 100, or major times 10 plus minor for TLS.
     */
    private final int ordinal;
    private final String originalString;

    public ProtocolVersion(final String s)
    {
        if (null == s) {
            throw new IllegalArgumentException("Null input string.");
        }
        originalString = s;
        // Locale.US keeps lowercasing independent of the default locale. Trimming means " TLSv1.2
        // " parses, while toString still returns the spaces.
        final String normInput = s.toLowerCase(Locale.US).trim();
        if (normInput.equals("sslv2hello")) {
            ordinal = SSLV2HELLO_ORDINAL;
        } else if (normInput.equals("sslv3")) {
            ordinal = SSLV3_ORDINAL;
        } else if (normInput.startsWith("tlsv")) {
            final String tlsVersion = normInput.substring(4);
            // TLSv1 gives 10, the same as TLSv1.0, so the two are equal.
            if (tlsVersion.length() == 1) {
                final byte majorValue;
                try {
                    majorValue = Byte.valueOf(tlsVersion, 10);
                } catch (NumberFormatException ne) {
                    throw new IllegalArgumentException("Major version not a number: " + s);
                }
                ordinal = majorValue * TLS_MAJOR_VERSION_ORDINAL_MULTIPLIER;
            } else if (tlsVersion.length() < 3) {
                throw new IllegalArgumentException("Bad prefix: " + s);
            } else {
                final int dotIndex = tlsVersion.indexOf('.');
                if (-1 == dotIndex) {
                    throw new IllegalArgumentException("Missing dot: " + s);
                }

                final String tlsMajorVersion = tlsVersion.substring(0, dotIndex);
                if (tlsMajorVersion.length() != 1) {
                    throw new IllegalArgumentException("Only 1 digit major version supported: " + s);
                }
                final byte majorValue;
                try {
                    majorValue = Byte.valueOf(tlsMajorVersion, 10);
                } catch (NumberFormatException ne) {
                    throw new IllegalArgumentException("Major version not a number: " + s);
                }
                if (majorValue < 1 || majorValue > 9) {
                    throw new IllegalArgumentException("Major version range 1-9: " + s);
                }
                final String tlsMinorVersion = tlsVersion.substring(dotIndex + 1);
                if (tlsMinorVersion.length() != 1) {
                    throw new IllegalArgumentException("Only 1 digit minor version supported: " + s);
                }
                final byte minorValue;
                try {
                    minorValue = Byte.valueOf(tlsMinorVersion, 10);
                } catch (NumberFormatException ne) {
                    throw new IllegalArgumentException("Minor version not a number: " + s);
                }
                if (minorValue < 0 || minorValue > 9) {
                    throw new IllegalArgumentException("Minor version range 0-9: " + s);
                }
                // Example: TLSv1.2 gives 1*10+2 = 12, and TLSv1.3 gives 13.
                ordinal = majorValue * TLS_MAJOR_VERSION_ORDINAL_MULTIPLIER + minorValue;
            }
        } else {
            throw new IllegalArgumentException("Unknown protocol: " + s);
        }
    }

    /**
     * Is this a valid formatted / supported version name ?
     *
     * @param s version name string
     * @return true is valid
     */
    public static boolean isValid(final String s)
    {
        // The constructor turns bad digits into IllegalArgumentException, so null or any malformed
        // name yields false here.
        try {
            new ProtocolVersion(s);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Get this as a string
     */
    @Override
    public String toString()
    {
        return originalString;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        // Requires the exact class, so a subclass instance is never equal to this one.
        if (o == null || getClass() != o.getClass()) return false;
        ProtocolVersion that = (ProtocolVersion)o;
        return ordinal == that.ordinal;
    }

    @Override
    public int hashCode()
    {
        return ordinal;
    }

    @Override
    public int compareTo(final ProtocolVersion rhs)
    {
        // Lower ordinals return 1, so sorting puts the highest version first. Sorted output reads
        // SSLv2Hello, TLSv1.3, TLSv1.2, SSLv3.
        if (ordinal == rhs.ordinal) {
            return 0;
        } else if (ordinal < rhs.ordinal) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Checks this is less than (NOT equal to) the supplied ProtocolVersion.
     *
     * @param rhs new ProtocolVersion to compare to
     * @return true if this is less than the rhs
     */
    public boolean lessThan(final ProtocolVersion rhs)
    {
        // Uses plain numeric order, the reverse of compareTo.
        if (rhs == null) {
            throw new IllegalArgumentException("Unexpected null ProtocolVersion.");
        }
        return ordinal < rhs.ordinal;
    }

    /**
     * Checks this is greater than (NOT equal to) the supplied ProtocolVersion.
     *
     * @param rhs new ProtocolVersion to compare to
     * @return true if this is greater than the rhs
     */
    public boolean greaterThan(final ProtocolVersion rhs)
    {
        if (rhs == null) {
            throw new IllegalArgumentException("Unexpected null ProtocolVersion.");
        }
        return ordinal > rhs.ordinal;
    }

    /**
     * Get configured group (SSLEngine only)
     * @return The group SSL/TLS else {@link GROUP#NONE GROUP.NONE}
     */
    public static GROUP getConfiguredGroup()
    {
        // Matching is exact and case-sensitive, so tls1 or any unknown value gives NONE.
        final String groupProp = System.getProperty(VERSION_GROUP_PROP);
        if (groupProp == null) {
            return GROUP.NONE;
        } else if (groupProp.equals("SSL3")) {
            return GROUP.SSL;
        } else if (groupProp.equals("TLS1")) {
            return GROUP.TLS;
        } else if (groupProp.equals("ALL")) {
            // SSLEngine only
            return GROUP.ALL;
        } else {
            return GROUP.NONE;
        }
    }

    /**
     * Get configured minimum version string
     * @return configured version ({@link ProtocolVersion#DEFAULT_MIN_PROTOCOL DEFAULT_MIN_PROTOCOL}) if non-null requested, else NULL
     */
    public static String getConfiguredMinimum(boolean withDefault)
    {
        // Once computed, later property changes are ignored. If JceConfig.isFips throws, the flag
        // stays false and the next call retries.
        if (!minimumProtocolVersionChecked) {
            ProtocolVersion minVer = null;
            // Protocol property allowed is anything, so could be an invalid -Dweblogic.security.SSL.minimumProtocolVersion=hello string
            final String minVerProp = System.getProperty(MINIMUM_VERSION_PROP);
            if ((minVerProp != null) && (minVerProp.trim().length() != 0)) {
                try {
                    minVer = new ProtocolVersion(minVerProp);
                } catch (IllegalArgumentException e) {
                    // An unparseable value falls back to the lowest version. That sets no real
                    // restriction unless FIPS raises it.
                    minVer = SSLV3;
                }
            }
            // Force TLS to fips140 minimum
            if (JceConfig.isFips()) {
                // Example under FIPS: TLSv1.1, ordinal 11, is raised to TLSv1.2, and TLSv1.3 is
                // kept. An unset property also becomes TLSv1.2.
                if (minVer == null || !minVer.isFips()) {
                    minVer = DEFAULT_MIN_FIPS;
                }
            }
            minimumProtocolVersion = (minVer == null) ? null : minVer.toString();
            minimumProtocolVersionChecked = true;
        }
        // withDefault changes only the returned value, never the cache.
        if (minimumProtocolVersion == null && withDefault) {
            return DEFAULT_MIN_PROTOCOL;
        }
        return minimumProtocolVersion;
    }

    /**
     * Is this FIPS140 compliant ?
     * @return true if this version is TLSv1.2 or above
     */
    public boolean isFips()
    {
        // True when the ordinal is at least 12.
        return !lessThan(DEFAULT_MIN_FIPS);
    }

    /**
     * Is this Approved ?
     * @return true if this version is TLSv1.2 or above
     */
    public boolean isApproved()
    {
        return !lessThan(DEFAULT_MIN_APPROVED);
    }

    /**
     * Get client protocols value from the System property
     * <code>jdk.tls.client.protocols</code>.
     *
     * @return name of the protocol, null if not specified
     */
    public static String getClientProtocols() {
        // Returned unparsed, exactly as set.
        return System.getProperty(JDK_TLS_CLIENT_PROTOCOLS_PROP);
    }

    /**
     * Is the System property <code>jdk.tls.client.protocols</code> explicitly configured ?
     *
     * @return true if property is not NULL (configured)
     */
    public static boolean isClientProtocolsConfigured() {
        return getClientProtocols() != null;
    }

}
