/*
 * Stand-in for the host server's serialization filter: one java.io.ObjectInputFilter per scope.
 * A scope's effective filter is its startup filter (a system property) plus the entries of every
 * processed *serial.properties file, matched by the JDK's pattern filter; it is built on first use
 * and rebuilt by the update methods. A class the patterns do not allow is handled by the violation
 * action: deny rejects and logs it, log logs it and lets it pass, ignore lets it pass. While
 * recording is on, every class seen is recorded per scope. A stream that runs past the time limit
 * is rejected.
 */
package weblogic.utils.io.oif;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import weblogic.management.DomainDir;

/**
 * Keeps one filter instance per scope, built lazily on the first checkInput and rebuilt only by
 * the update methods, so a newly processed filter file or a changed system property takes effect
 * only after updateWeblogicFilterWrappers or updateGlobalFilterWrappers runs. The time limit is
 * measured per thread from that thread's last depth-1 check. Any violation action other than log
 * or ignore, in any letter case, rejects.
 */
public class WebLogicObjectInputFilter implements ObjectInputFilter {
    public enum Scope { WEBLOGIC, GLOBAL }

    private static final String SERIAL_FILTER_PROPERTY = "weblogic.oif.serialFilter";
    private static final String SERIAL_GLOBAL_FILTER_PROPERTY = "weblogic.oif.serialGlobalFilter";
    private static final String SERIAL_UNAUTHENTICATED_FILTER_PROPERTY = "weblogic.oif.serialUnauthenticatedFilter";
    private static final String PROP_FILE_NAME = "jep290Recorded.serial.properties";

    private static final Map<Scope, WebLogicObjectInputFilter> FILTERS = new EnumMap<Scope, WebLogicObjectInputFilter>(Scope.class);
    /** Entries of each processed filter file, by absolute path, then by scope. */
    private static final Map<String, Map<Scope, List<String>>> fileEntries = new ConcurrentHashMap<String, Map<Scope, List<String>>>();
    private static final ThreadLocal<Long> streamStart = new ThreadLocal<Long>();

    private static volatile PermissionChecker permissionChecker;
    private static volatile MessageLogger messageLogger;
    private static volatile boolean recordingEnabled;
    private static volatile String violationAction = "deny";
    private static volatile long maxTimeLimit;

    static {
        for (Scope scope : Scope.values()) {
            FILTERS.put(scope, new WebLogicObjectInputFilter(scope));
        }
    }

    private final Scope scope;
    private final Set<String> recordedClasses = Collections.synchronizedSet(new LinkedHashSet<String>());
    private volatile ObjectInputFilter patterns;
    private volatile boolean built;

    private WebLogicObjectInputFilter(Scope scope) {
        this.scope = scope;
    }

    public static ObjectInputFilter getFilter(Scope scope) {
        return FILTERS.get(scope);
    }

    @Override
    public Status checkInput(FilterInfo info) {
        if (info.depth() == 1) {
            streamStart.set(System.currentTimeMillis());
        }
        Long start = streamStart.get();
        if (maxTimeLimit > 0 && start != null && System.currentTimeMillis() - start > maxTimeLimit) {
            if (messageLogger != null) {
                messageLogger.logFilterDeserializationTimeExceeded();
            }
            return Status.REJECTED;
        }
        if (!built) {
            update();
        }
        ObjectInputFilter filter = patterns;
        Status status = filter == null ? Status.UNDECIDED : filter.checkInput(info);
        Class<?> clazz = info.serialClass();
        if (clazz == null) {
            return status;
        }
        while (clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        if (recordingEnabled && !clazz.isPrimitive()) {
            recordedClasses.add(clazz.getName());
        }
        if (clazz.isPrimitive() || status == Status.ALLOWED) {
            return Status.ALLOWED;
        }
        String action = violationAction;
        boolean ignore = "ignore".equalsIgnoreCase(action);
        if (!ignore && messageLogger != null) {
            messageLogger.logDeniedMessage("Class " + clazz.getName() + " is not allowed by the " + scope + " serialization filter");
        }
        return ignore || "log".equalsIgnoreCase(action) ? Status.ALLOWED : Status.REJECTED;
    }

    private synchronized void update() {
        List<String> entries = split(scope == Scope.WEBLOGIC ? getSerialFilter() : getSerialGlobalFilter());
        for (Map<Scope, List<String>> file : fileEntries.values()) {
            // processSerialFilterFile stores a list for both scopes, so get never returns null
            // here.
            entries.addAll(file.get(scope));
        }
        patterns = entries.isEmpty() ? null : ObjectInputFilter.Config.createFilter(String.join(";", entries));
        built = true;
    }

    private static List<String> split(String filter) {
        List<String> entries = new ArrayList<String>();
        if (filter != null) {
            for (String entry : filter.split(";")) {
                if (entry.trim().length() > 0) {
                    entries.add(entry.trim());
                }
            }
        }
        return entries;
    }

    private static void checkPermission() {
        PermissionChecker checker = permissionChecker;
        if (checker != null) {
            checker.check();
        }
    }

    public static void setAllowListRecordingEnabled(boolean enabled) {
        checkPermission();
        recordingEnabled = enabled;
    }

    public static void setAllowListViolationAction(String action) {
        checkPermission();
        violationAction = action;
    }

    public static void setRMIDeserializationMaxTimeLimit(long limit) {
        checkPermission();
        maxTimeLimit = limit;
    }

    public static void setFilterPermissionChecks(PermissionChecker checker) {
        permissionChecker = checker;
    }

    public static void setMessageLogger(MessageLogger logger) {
        messageLogger = logger;
    }

    /** Interval between recording passes in ms from weblogic.oif.serialRecordingSenderInterval, 0 when unset. */
    public static int getSerialRecordingSenderInterval() {
        return Integer.getInteger("weblogic.oif.serialRecordingSenderInterval", 0);
    }

    /** Filter file polling interval in ms from weblogic.oif.serialFilterPollingInterval, 0 when unset. */
    public static long getSerialFilterPollingInterval() {
        return Long.getLong("weblogic.oif.serialFilterPollingInterval", 0);
    }

    /** Colon-separated folders of filter files from weblogic.oif.serialFilterPropDirs, null when unset. */
    public static String getSerialFilterPropDirs() {
        return System.getProperty("weblogic.oif.serialFilterPropDirs");
    }

    public static String getSerialFilter() {
        return System.getProperty(SERIAL_FILTER_PROPERTY, "");
    }

    public static String getSerialGlobalFilter() {
        return System.getProperty(SERIAL_GLOBAL_FILTER_PROPERTY, "");
    }

    public static String getSerialFilterProperty() {
        return SERIAL_FILTER_PROPERTY;
    }

    public static String getSerialGlobalFilterProperty() {
        return SERIAL_GLOBAL_FILTER_PROPERTY;
    }

    public static String getSerialUnauthenticatedFilterProperty() {
        return SERIAL_UNAUTHENTICATED_FILTER_PROPERTY;
    }

    public static String getPropFileFileName() {
        return PROP_FILE_NAME;
    }

    public static String getPropFileLocation() {
        return new File(DomainDir.getConfigSecurityDir(), PROP_FILE_NAME).getAbsolutePath();
    }

    public static String getPropUnauthenticatedSerialFilter() {
        try {
            String path = getPropFileLocation();
            return FilterFileHelper.checkSerialPropFileExists(path)
                    ? FilterFileHelper.loadProperties(path).getProperty(SERIAL_UNAUTHENTICATED_FILTER_PROPERTY) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Takes the file's entries as its contribution; a file that is gone drops it. */
    public static void processSerialFilterFile(String path) throws IOException {
        String key = new File(path).getAbsolutePath();
        if (!FilterFileHelper.checkSerialPropFileExists(key)) {
            fileEntries.remove(key);
            return;
        }
        Properties props = FilterFileHelper.loadProperties(key);
        Map<Scope, List<String>> entries = new EnumMap<Scope, List<String>>(Scope.class);
        entries.put(Scope.WEBLOGIC, split(props.getProperty(SERIAL_FILTER_PROPERTY)));
        entries.put(Scope.GLOBAL, split(props.getProperty(SERIAL_GLOBAL_FILTER_PROPERTY)));
        fileEntries.put(key, entries);
    }

    /** Entries of the processed filter files other than the recorded file. */
    public static ArrayList<String> getFilterAllowlists(Scope scope) {
        ArrayList<String> allowlists = new ArrayList<String>();
        String recorded = getPropFileLocation();
        for (Map.Entry<String, Map<Scope, List<String>>> file : fileEntries.entrySet()) {
            // Keys are absolute paths, so the recorded file is skipped only when it was processed
            // under the same absolute path that getPropFileLocation returns.
            if (!file.getKey().equals(recorded)) {
                allowlists.addAll(file.getValue().get(scope));
            }
        }
        return allowlists;
    }

    public static void updateWeblogicFilterWrappers() {
        FILTERS.get(Scope.WEBLOGIC).update();
    }

    public static void updateGlobalFilterWrappers() {
        FILTERS.get(Scope.GLOBAL).update();
    }

    public static List<String> getSerialListRecordedClasses() {
        return FILTERS.get(Scope.WEBLOGIC).recorded();
    }

    public static List<String> getGlobalListRecordedClasses() {
        return FILTERS.get(Scope.GLOBAL).recorded();
    }

    private List<String> recorded() {
        synchronized (recordedClasses) {
            return new ArrayList<String>(recordedClasses);
        }
    }

    public static void clearRecordedLists() {
        for (WebLogicObjectInputFilter filter : FILTERS.values()) {
            filter.recordedClasses.clear();
        }
    }
}
