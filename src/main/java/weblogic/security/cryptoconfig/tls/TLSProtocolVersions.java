/*
 * Builds and narrows the list of SSL/TLS protocol versions to enable, starting from
 * provider-supported version strings. The three-argument constructor parses the supported list,
 * skipping bad entries. It then removes versions below a user minimum, lowering that minimum to
 * the nearest supported version only when no supported version reaches it. getVersions then trims
 * the result by the configured group.
 * Every public operation after construction returns either a new instance or the receiver, so an
 * instance's list is only changed inside its own constructor. The string array is cached once that
 * list is final.
 */
package weblogic.security.cryptoconfig.tls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import weblogic.security.cryptoconfig.JceConfig;

/**
 * Encapsulates the protocol versions.
 */

public class TLSProtocolVersions implements Iterable<ProtocolVersion> {

    /**
     * Shared instances that filterByGroup returns directly for the SSL group, so callers may
     * receive the same object from many calls.
     */
    public static final TLSProtocolVersions SSLV3_ONLY = new TLSProtocolVersions(new ProtocolVersion[]{ProtocolVersion.SSLV3});
    public static final TLSProtocolVersions EMPTY = new TLSProtocolVersions();

    /**
     * Only the three-argument constructor sets this. Everywhere else it stays null, and addAll
     * then skips logging.
     */
    private Logger logger;
    private static final boolean DEBUG = false;

    private final ArrayList<ProtocolVersion> list = new ArrayList<>();

    private String[] strings;


    /**
     * Used only for EMPTY, whose strings end up null.
     */
    private TLSProtocolVersions() {
        getStrings();
    }

    /**
     * Initialize the list from a list of strings. Every element in the list must be a valid string value for a
     * ProtocolVersion.
     *
     * @param protocolVersions List of initial protocol version.
     * @throws IllegalArgumentException If element of list is an invalid protocol version.
     */

    public TLSProtocolVersions(String[] protocolVersions) {
        // Returning early leaves the list empty and strings null, which is the same state
        // getStrings would produce for an empty list.
        if (protocolVersions == null) return;
        for (String ver : protocolVersions) {

            // Unlike addAll, no entry is skipped here, so an exception from the ProtocolVersion
            // constructor escapes this constructor.
            list.add(new ProtocolVersion(ver));
        }
        getStrings();
    }

    /**
     * Intialize from array of preset objects.
     *
     * @param protocolVersions Array of ProtocolVersion values.
     */
    private TLSProtocolVersions(ProtocolVersion[] protocolVersions) {
        this(Arrays.asList(protocolVersions));
    }

    /**
     * Intialize from list of preset objects.
     *
     * @param protocolVersions List of ProtocolVersion values.
     */
    public TLSProtocolVersions(List<ProtocolVersion> protocolVersions) {
        // ArrayList.addAll throws NullPointerException for a null list, so this constructor does
        // not accept null.
        list.addAll(protocolVersions);
        getStrings();
    }

    /**
     * Computes the set of protocols supported by the provider without filtering by a minimum protocol.
     *
     * @param supportedProtocolVersions Provider supported protocols.
     * @param logger                    For logging, no logging if null.
     */
    public TLSProtocolVersions(String[] supportedProtocolVersions, Logger logger)
    {
       this(null, supportedProtocolVersions, logger);
    }

    /**
     * Computes the set of protocols supported by the provider which are enabled given the minimum protocol specified
     * by the user.
     */

    public TLSProtocolVersions(
            String minimumProtocolVersion,
            String[] supportedProtocolVersions,
            Logger logger) {

        // Must be set before addAll runs, because addAll reads this field to log skipped entries.
        this.logger = logger;
        if (null != logger) {

            if (null == supportedProtocolVersions || 0 == supportedProtocolVersions.length)
                logger.finest("No supportedProtocolVersions given");
            else {
                StringBuilder sb = new StringBuilder("Given supportedProtocolVersions = ");
                // Each entry is followed by ", ", including the last one.
                for (String s : supportedProtocolVersions)
                    sb.append(s + ", ");
                logger.finest(sb.toString());
            }


            if (null == minimumProtocolVersion)
                logger.finest("No minimumProtocolVersion given");
            else
                logger.finest("Given minimumProtocolVersion = <" + minimumProtocolVersion + ">");
        }

        // initialize the list of supported protocols
        if (supportedProtocolVersions != null)
            addAll(supportedProtocolVersions);

        // filter by minimum protocol
        if (minimumProtocolVersion != null) {

            ProtocolVersion minVersion;
            // SSLv2Hello is never accepted as a minimum. It falls to DEFAULT_MIN just as an
            // unparseable string does.
            if (ProtocolVersion.isValid(minimumProtocolVersion) && !minimumProtocolVersion.equals(ProtocolVersion.SSLV2HELLO.toString())) {
                minVersion = new ProtocolVersion(minimumProtocolVersion);
                // If the requested minimum is not supported and no supported version is above it,
                // the highest supported version below it becomes the minimum. With supported A
                // and C and a requested B between them, the minimum stays B, so only C survives.
                // If nothing is lower, the requested version stays the minimum.
                if (!list.contains(minVersion)) {
                    ProtocolVersion next = nextLowest(minVersion);
                    if (next != null) minVersion = next;
                }
            } else {
                minVersion = ProtocolVersion.DEFAULT_MIN;
                if (null != logger)
                    logger.finest("Invalid minimum protocol version " + minimumProtocolVersion + ", defaulting to " + ProtocolVersion.DEFAULT_MIN);

            }

            // This is the only point where the list of a constructed object is changed.
            filterInPlace(minVersion);
        }

        // Must follow the filtering so the cached array matches the final list.
        getStrings();

    }

    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Iterator<ProtocolVersion> iterator() {
        return list.iterator();
    }

    public int size() {
        return list.size();
    }

    public boolean contains(ProtocolVersion pv) {
        return list.contains(pv);
    }

    /**
     * Returns the list of protocol versions to be set on JSSE SSLEngines based
     * on the provider supported versions and the minimum protocol.
     *
     * @param minimumProtocolVersion    Minimum version configured by user. This
     *                                  cannot be null.
     * @param supportedProtocolVersions List of versions provided by the JSSE/JCE
     *                                  provider. These cannot be null or empty.
     * @param logger                    For logging in case of bad
     *                                  minimumProtocolVersion. no logging if null
     * @return String array of protocols version names, suitable for
     * SSLEngine.setEnabledProtocols(String[]).
     * @throws NullPointerException     If minimum version is not given
     * @throws IllegalArgumentException If no supportedProtocolVersions are provided.
     */
    public static String[] getJSSEEnabledProtocolVersions(String minimumProtocolVersion, String[] supportedProtocolVersions,  Logger logger)
            throws  IllegalArgumentException {

        // The supported list is checked before the minimum, so if both are missing the
        // IllegalArgumentException is the one thrown.
        if (supportedProtocolVersions == null || supportedProtocolVersions.length == 0)
            throw new IllegalArgumentException("No supportedProtocolVersions given");
        if (minimumProtocolVersion == null)
            throw new NullPointerException("No minimumProtocolVersion given");

        TLSProtocolVersions sslVers = getVersions(minimumProtocolVersion, supportedProtocolVersions, logger);
        return sslVers.asStrings();
    }

    public static TLSProtocolVersions getVersions(String minimumProtocolVersion , String[] supportedProtocolVersions, Logger logger) throws IllegalArgumentException {
        // The group is read from configuration on every call rather than held by the instance.
        ProtocolVersion.GROUP group = ProtocolVersion.getConfiguredGroup();
        TLSProtocolVersions sslVers = new TLSProtocolVersions( minimumProtocolVersion, supportedProtocolVersions, logger);
        return sslVers.filterByGroup(group);
    }

    public TLSProtocolVersions filterByGroup(ProtocolVersion.GROUP group) {

        switch (group) {
            case TLS:
                // Drops everything below TLSV1 and then SSLv2Hello, giving two new instances in a
                // row.
                return this.filter(ProtocolVersion.TLSV1).remove(ProtocolVersion.SSLV2HELLO);
            case SSL:
                // Must return only SSLV3.
                if (list.contains(ProtocolVersion.SSLV3)) return SSLV3_ONLY;
                return EMPTY;
            case ALL:
                // Returns the receiver unchanged, SSLv2Hello included.
                return this;
            // Any other group keeps every version except SSLv2Hello.
            default:
                // Remove SSLv2Hello
                return remove(ProtocolVersion.SSLV2HELLO);
        }
    }

    public TLSProtocolVersions add(ProtocolVersion protocol) {
        // Returns the receiver when the version is already present, so no duplicate is added.
        if (list.contains(protocol)) return this;
        ArrayList<ProtocolVersion> newList = (ArrayList<ProtocolVersion>) list.clone();
        newList.add(protocol);
        return new TLSProtocolVersions(newList);
    }

    /**
     * Add all supported protocol versions. Null or invalid entries are skipped.
     *
     * @param protocolVersions Provider supported protocols.
     */
    private void addAll(String[] protocolVersions) {

        for (String ver : protocolVersions) {
            // Null entries are skipped silently. Entries the ProtocolVersion constructor rejects
            // are logged at FINEST and skipped, so parsing continues with the rest.
            if (null != ver) {
                try {
                    final ProtocolVersion supportedProtVersion = new ProtocolVersion(ver);
                    list.add(supportedProtVersion);
                } catch (IllegalArgumentException e) {
                    if (null != logger && logger.isLoggable(Level.FINEST))
                        logger.finest("Unable to instantiate ProtocolVersion for provider-supported protocol version " + ver + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Removes any protocol versions lower than the current min.
     *
     * @param minVersion Limit removal to versions lower than this.
     */
    private void filterInPlace(ProtocolVersion minVersion) {
        // A minimum of SSLv2Hello disables filtering entirely.
        if (!minVersion.equals(ProtocolVersion.SSLV2HELLO)) {
            for (Iterator<ProtocolVersion> it = list.iterator(); it.hasNext(); ) {
                ProtocolVersion ver = it.next();

                // Only versions strictly lower are removed, so the minimum itself stays.
                if (ver.lessThan(minVersion)) it.remove();
            }
        }
    }

    /**
     * Returns a new list with all protocol versions lower than the current min removed.
     *
     * @param minVersion Limit removal to versions lower than this.
     */
    public TLSProtocolVersions filter(ProtocolVersion minVersion) {
        ArrayList<ProtocolVersion> newList = (ArrayList<ProtocolVersion>) list.clone();
        // Mirrors filterInPlace, but works on a clone so the receiver is left as it was.
        if (!minVersion.equals(ProtocolVersion.SSLV2HELLO)) {
            for (Iterator<ProtocolVersion> it = newList.iterator(); it.hasNext(); ) {
                ProtocolVersion pv = it.next();
                if (pv.lessThan(minVersion)) it.remove();
            }
        }
        return new TLSProtocolVersions(newList);
    }

    public TLSProtocolVersions filterByMode() {
        // Outside FIPS mode the receiver is returned unfiltered.
        if (JceConfig.isFips()) return filter(ProtocolVersion.DEFAULT_MIN_FIPS);
        return this;
    }

    public TLSProtocolVersions filterByApproved() {
        // Like filterByMode, this filters only in FIPS mode, but against a different minimum.
        if (JceConfig.isFips()) return filter(ProtocolVersion.DEFAULT_MIN_APPROVED);
        return this;
    }


    public TLSProtocolVersions remove(ProtocolVersion pv) {
        if (list.contains(pv)) {
            ArrayList<ProtocolVersion> newList = (ArrayList<ProtocolVersion>)list.clone();
            // ArrayList.remove(Object) removes only the first match, so a duplicate added through
            // a String[] constructor would remain.
            newList.remove(pv);
            return new TLSProtocolVersions(newList);
        }
        return this;
    }

    private void getStrings() {
        strings = new String[list.size()];

        for (int i=0; i<list.size(); i++) {
            strings[i] = list.get(i).toString();
        }
        // An empty list yields null rather than an empty array, and toString relies on this check.
        if (strings.length == 0) strings = null;
    }

    public String[] asStrings() {
        // Returns the cached internal array, not a copy.
        return strings;
    }

    @Override
    public String toString() {
        // No versions gives an empty string. Otherwise the names are joined with commas and no
        // spaces.
        if (strings == null) return "";
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String s : this.asStrings()) {
            if (!first) builder.append(",");
            builder.append(s);
            first = false;
        }
        return builder.toString();
    }

    public TLSProtocolVersions sort() {
        ArrayList<ProtocolVersion> newList = (ArrayList<ProtocolVersion>)list.clone();
        // Uses ProtocolVersion's natural ordering and leaves the receiver's order unchanged.
        Collections.sort(newList);
        return new TLSProtocolVersions(newList);
    }

    // If there was not an exact match for the minimum version and no version in the list is
    // higher, find the highest version in the list that is lower than it, and return that.
    private ProtocolVersion nextLowest(ProtocolVersion ver) {
        // Stays null when no listed version is lower than ver, or some listed version other than
        // SSLv2Hello is higher, and the caller then keeps the requested minimum.
        ProtocolVersion lower = null;
        for (ProtocolVersion p : list) {
            if (p.greaterThan(ver) && !p.equals(ProtocolVersion.SSLV2HELLO)) return null;
            if (p.lessThan(ver)) {
                if (lower==null || p.greaterThan(lower))
                    lower = p;
            }
        }
        return lower;
    }


}
