/*
 * Maintains process-wide, per-scope lists of excluded packages and of recorded class names for
 * deserialization filtering, and turns recorded class names into compact filter patterns.
 * setExcludePackages fills the first-level, second-level and deeper exclude lists from the filter
 * allowlist's wildcard entries. aggregateClasses then adds a class to the WEBLOGIC or GLOBAL list
 * only when none of its package prefixes are excluded. getLoggingFilterList and the join helpers
 * collapse those names into "pkg.*" or full class entries and render them as a ";"-separated
 * string. All state is static and unsynchronized, and the lists only ever grow.
 */
package weblogic.server.jep290;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import weblogic.utils.io.oif.WebLogicObjectInputFilter;
import weblogic.utils.io.oif.WebLogicObjectInputFilter.Scope;

public class JEP290AggregateHelper {
    /**
     * Packages drawn from wildcard allowlist entries, split by depth: first level holds a single
     * segment such as "com", second level holds two such as "com.acme", and the plain list holds
     * anything deeper. Each group has a WEBLOGIC (Serial) and a GLOBAL variant.
     */
    private static List excludeFirstLevelSerialPackages = new ArrayList();
    private static List excludeSecondLevelSerialPackages = new ArrayList();
    private static List excludeSerialPackages = new ArrayList();

    private static List excludeFirstLevelGlobalPackages = new ArrayList();
    private static List excludeSecondLevelGlobalPackages = new ArrayList();
    private static List excludeGlobalPackages = new ArrayList();

    /**
     * Class names recorded so far per scope. aggregateClasses appends to them without duplicates,
     * and nothing shown ever removes entries.
     */
    private static List aggregateSerialClasses = new ArrayList();
    private static List aggregateGlobalClasses = new ArrayList();

    /**
     * Getters return the live static lists, so callers that modify the result change the shared
     * state.
     */
    public static List getExcludeFirstLevelSerialPackages() {
        return excludeFirstLevelSerialPackages;
    }

    public static List getExcludeSecondLevelSerialPackages() {
        return excludeSecondLevelSerialPackages;
    }

    public static List getExcludeFirstLevelGlobalPackages() {
        return excludeFirstLevelGlobalPackages;
    }

    public static List getExcludeSecondLevelGlobalPackages() {
        return excludeSecondLevelGlobalPackages;
    }

    /**
     * Appends to, rather than replaces, the existing recorded classes, and does no duplicate
     * check.
     */
    public static void setAggregateSerialClasses(List<String> classes) {
        aggregateSerialClasses.addAll(classes);
    }

    public static void setAggregateGlobalClasses(List<String> classes) {
        aggregateGlobalClasses.addAll(classes);
    }

    public static List getAggregateSerialClasses() {
        return aggregateSerialClasses;
    }

    public static List getAggregateGlobalClasses() {
        return aggregateGlobalClasses;
    }

    /**
     * Lazy holder for the singleton; the instance carries no state, since every field is static.
     */
    private static final class Factory {
        private static final JEP290AggregateHelper SINGLETON = new JEP290AggregateHelper();
    }

    public static JEP290AggregateHelper getInstance() {
        return JEP290AggregateHelper.Factory.SINGLETON;
    }

    /**
     * Reads the scope's allowlist and files each wildcard entry's package into the matching depth
     * list. Non-wildcard entries and blank entries are ignored.
     */
    public static void setExcludePackages(Scope scope) {

        ArrayList<String> allowlists = WebLogicObjectInputFilter.getFilterAllowlists(scope);

        for (String clazz: allowlists) {
            if (clazz == null || clazz.trim().length() == 0) {
                continue;
            }
            String pkgName = getPackageName(clazz);
            String firstPkgName = getFirstPackageName(clazz);
            String secondPkgName = getSecondPackageName(clazz);
            // Both "a.b.*" and "a.b.**" yield the package "a.b", because the last dot precedes the
            // stars.
            if (clazz.endsWith(".*") || clazz.endsWith(".**")) {
                if (scope == Scope.WEBLOGIC) { 
                    // Example: "com.*" gives package "com", equal to the first segment, so it goes
                    // to first level. "com.acme.*" gives "com.acme", equal to the second prefix,
                    // so it goes to second level. "com.acme.util.*" matches neither and goes to
                    // the general list.
                    if (firstPkgName.equals(pkgName) && !excludeFirstLevelSerialPackages.contains(pkgName)) {
                        excludeFirstLevelSerialPackages.add(firstPkgName);
                    } else if (secondPkgName != null && secondPkgName.equals(pkgName) && !excludeSecondLevelSerialPackages.contains(pkgName)) {
                        excludeSecondLevelSerialPackages.add(secondPkgName);
                    } else {
                        if (!excludeSerialPackages.contains(pkgName)) {
                            excludeSerialPackages.add(pkgName);
                        }
                    }
                } else {
                    if (firstPkgName.equals(pkgName) && !excludeFirstLevelGlobalPackages.contains(pkgName)) {
                        excludeFirstLevelGlobalPackages.add(firstPkgName);
                    } else if (secondPkgName != null && secondPkgName.equals(pkgName) && !excludeSecondLevelGlobalPackages.contains(pkgName)) {
                        excludeSecondLevelGlobalPackages.add(secondPkgName);
                    } else {
                        if (!excludeGlobalPackages.contains(pkgName)) {
                            excludeGlobalPackages.add(pkgName);
                        }
                    }
                }
            }
        }

    }

    /**
     * Exact string match only; a parent package does not match its subpackages here.
     */
    public static boolean checkExcludePackages(List excludePkgs, String pkgName) {

        if (excludePkgs.contains(pkgName)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the shared list for the scope after merging in the new names. Passing null classes
     * returns the current list unchanged for WEBLOGIC or GLOBAL.
     */
    public static List aggregateClasses(List<String> classes, Scope scope) {

        if (classes == null && scope == Scope.WEBLOGIC) {
            return aggregateSerialClasses;
        } else if (classes == null && scope == Scope.GLOBAL) {
            return aggregateGlobalClasses;
        }

        for (String clazz: classes) {
            if (clazz == null || clazz.trim().length() == 0) {
                continue;
            }

            if (aggregateNeeded(clazz, scope)) {
                 if (scope == Scope.WEBLOGIC) {
                    if (!aggregateSerialClasses.contains(clazz)) {
                        aggregateSerialClasses.add(clazz);
                    }
                 } else {
                    if (!aggregateGlobalClasses.contains(clazz)) {
                        aggregateGlobalClasses.add(clazz);
                    }
                 }
            }
        }
        if (scope == Scope.WEBLOGIC) {
            return aggregateSerialClasses;
        } else {
            return aggregateGlobalClasses;
        }
    }

    /**
     * Decides whether a class name should be recorded. It returns false when its first segment,
     * two-segment prefix or full package is in the scope's exclude lists.
     */
    private static boolean aggregateNeeded(String clazz, Scope scope) {

        String pkgName = getPackageName(clazz);
        String firstPkgName = getFirstPackageName(clazz);
        String secondPkgName = getSecondPackageName(clazz);

        // A wildcard entry adds its own package to the general exclude list (without a duplicate
        // check). The checks below then always reject it, so wildcards are never recorded as
        // classes.
        if (clazz.endsWith(".*") || clazz.endsWith(".**")) {
            if (scope == Scope.WEBLOGIC) {
                excludeSerialPackages.add(pkgName);
            } else {
                excludeGlobalPackages.add(pkgName);
            }
        }
        // Example: with "com" excluded at first level, "com.acme.Foo" is rejected on its first
        // segment. "org.Foo" has no second prefix (null) and is checked only against "org" at the
        // other levels.
        if (scope == Scope.WEBLOGIC) {
            if (firstPkgName != null && excludeFirstLevelSerialPackages.contains(firstPkgName)) {
                return false;
            } else if (secondPkgName != null && excludeSecondLevelSerialPackages.contains(secondPkgName)) {
                return false;
            } else if (pkgName != null && excludeSerialPackages.contains(pkgName)) {
                return false;
            }
        } else {
            if (firstPkgName != null && excludeFirstLevelGlobalPackages.contains(firstPkgName)) {
                return false;
            } else if (secondPkgName != null && excludeSecondLevelGlobalPackages.contains(secondPkgName)) {
                return false;
            } else if (pkgName != null && excludeGlobalPackages.contains(pkgName)) {
                return false;
            }
        }

        return true;

    }

    /**
     * Builds the compact pattern list for the classes, leaving out entries the scope's allowlist
     * or serial filter already contains.
     */
    public static List aggregateToPackages(List<String> classes, Scope scope) {

        List excludeClasses = getExcludeClasses(scope);

        return getLoggingFilterList(classes, excludeClasses);
    }

    /**
     * Combines the scope's allowlist with the scope's own filter string, split on ";". WEBLOGIC
     * uses getSerialFilter and GLOBAL uses getSerialGlobalFilter.
     */
    private static List getExcludeClasses(Scope scope) {

        List<String> excludeClasses = new ArrayList<String>();
        List<String> allowListClasses = WebLogicObjectInputFilter.getFilterAllowlists(scope);
        excludeClasses.addAll(allowListClasses);

        List<String> serialFilterClasses = null;
        if (scope == Scope.WEBLOGIC) {
            serialFilterClasses = getLoggingListFromString(WebLogicObjectInputFilter.getSerialFilter());
            excludeClasses.addAll(serialFilterClasses);
        }

        List<String> globalSerialFilterClasses = null;
        if (scope == Scope.GLOBAL) {
            globalSerialFilterClasses = getLoggingListFromString(WebLogicObjectInputFilter.getSerialGlobalFilter());
            excludeClasses.addAll(globalSerialFilterClasses);
        }

        return excludeClasses;

    }

    /**
     * Groups names by package, mapping each package to its distinct simple names joined by
     * commas. A package with more than one class becomes "pkg.*", and a package with one class
     * keeps its full class name. Either form is dropped if excludeClasses contains it exactly.
     */
    public static List getLoggingFilterList(List<String> classes, List<String> excludeClasses) {

        List<String> pkgsList = new ArrayList<String>();
        List<String> classList = new ArrayList<String>();

        HashMap<String,String> tmpPkgs = new HashMap<String,String>();

        for (String clazz: classes) {
            if (clazz != null && clazz.trim().length() != 0) {
                String pkgName = getPackageName(clazz);
                String className = getClassName(clazz);
                if (tmpPkgs.containsKey(pkgName)) {
                    if (!Arrays.asList(tmpPkgs.get(pkgName).split(",")).contains(className))
                        tmpPkgs.put(pkgName, tmpPkgs.get(pkgName) + "," + className);
                } else {
                    tmpPkgs.put(pkgName, className);
                }
            }
        }

        Set<Entry<String,String>> entrySet = tmpPkgs.entrySet();
        Iterator<Entry<String,String>> iterator = entrySet.iterator();

        while(iterator.hasNext()) {
            Entry<String,String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // A comma means at least two different classes; a class listed twice is kept once.
            // Example: ["a.b.X","a.b.Y","c.Z"] gives {"a.b":"X,Y","c":"Z"}, so the output holds
            // "a.b.*" and "c.Z".
            if (value.contains(",")) {
                if (!excludeClasses.contains(key + ".*")) {
                    pkgsList.add(key + ".*");
                }
            } else {
                if (!excludeClasses.contains(key + "." + value)) {
                    classList.add(key + "." + value);
                }
            }
        }

        // Full class names come before package wildcards; order within each group follows HashMap
        // iteration and is unspecified.
        List<String> list = new ArrayList<String>(classList);
        list.addAll(pkgsList);
        return list;

    }

    static String getClassName(String clazz) {
        return clazz.substring(clazz.lastIndexOf('.') + 1);
    }

    /**
     * Requires at least one dot; with none, lastIndexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException. getFirstPackageName has the same precondition.
     */
    static String getPackageName(String className) {
        return className.substring(0, className.lastIndexOf('.'));
    }

    static String getFirstPackageName(String className) {
        return className.substring(0, className.indexOf('.'));
    }

    /**
     * Returns the first two segments, e.g. "com.acme" for "com.acme.Foo", or null when there is
     * only one dot.
     */
    static String getSecondPackageName(String className) {
        int first = className.indexOf('.');
        int second = className.indexOf(".", first+1);
        String pkg = null;
        if (second > 0) {
            pkg = className.substring(0, second);
        }
        return pkg;
    }

    /**
     * Splits on ";" into a mutable list, so callers can add to the result.
     */
    public static ArrayList<String> getLoggingListFromString(String str) {
        String [] strArray = str.split(";");
        return new ArrayList<String>(Arrays.asList(strArray));
    }

    public static String getLoggingFilterStringFromList(List classes, List exClasses) {

        List list = getLoggingFilterList(classes, exClasses);

        return join(";", list);
    }

    /**
     * Returns "" for a null or empty list; otherwise joins the items as-is, without grouping or
     * exclusion.
     */
    public static String getLoggingFilterStringFromList(List classes) {

        String filterStr = "";
        if (classes != null && classes.size() > 0) {
            filterStr = join(";", classes);
        }
        return filterStr;
    }

    /**
     * Calls toString on each element and puts delim only between elements, so no trailing
     * separator appears.
     */
    public static String join(String delim, List<?> list) {
        int len = list.size();
        if(len == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(list.get(0).toString());
        for(int i = 1; i < len; i++) {
            sb.append(delim);
            sb.append(list.get(i).toString());
        }
        return sb.toString();
    }
}
