/*
 * The aggregation rules: which recorded classes are excluded by the allowlist's wildcard entries,
 * and how classes collapse into pkg.* entries, leaving out what a filter already holds.
 */
package weblogic.server.jep290;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.utils.io.oif.WebLogicObjectInputFilter;
import weblogic.utils.io.oif.WebLogicObjectInputFilter.Scope;

/**
 * Each test in this class runs against the filter that WebLogicObjectInputFilter already holds.
 * The first test loads its filter from a file and the second from a system property.
 */
class JEP290AggregateHelperTest {
    @TempDir
    Path dir;

    @Test
    void wildcardAllowlistEntriesExcludeTheirPackagesAtEachLevel() throws Exception {
        // The filter file holds a one-level wildcard (com.*), a two-level wildcard (org.acme.*), a
        // double-star entry and a plain class name, so each kind of entry is checked.
        Path file = Files.writeString(dir.resolve("app-serial.properties"),
            "weblogic.oif.serialFilter=com.*;org.acme.*;net.deep.pkg.**;plain.Class\n");
        WebLogicObjectInputFilter.processSerialFilterFile(file.toString());
        JEP290AggregateHelper.setExcludePackages(Scope.WEBLOGIC);
        // Only the single-star entries become exclude packages, each at the level of its depth.
        // The double-star entry and the plain class appear in neither list.
        assertEquals(List.of("com"), JEP290AggregateHelper.getExcludeFirstLevelSerialPackages());
        assertEquals(List.of("org.acme"), JEP290AggregateHelper.getExcludeSecondLevelSerialPackages());

        List<String> recorded = List.of("com.x.Y", "org.acme.Z", "org.other.Q", "net.deep.pkg.R", "net.deep.S",
            "plain.Class", "wild.card.*", "wild.card.Later", " ");
        // com.x.Y, org.acme.Z and net.deep.pkg.R fall under filter wildcards and are dropped. The
        // recorded wildcard wild.card.*, the class under it and the blank entry are dropped as
        // well. plain.Class is kept even though the filter names it.
        assertEquals(List.of("org.other.Q", "net.deep.S", "plain.Class"),
            JEP290AggregateHelper.aggregateClasses(recorded, Scope.WEBLOGIC));
    }

    @Test
    void classesOfOnePackageBecomeAWildcardAndFilteredEntriesAreLeftOut() {
        // d.E is placed in the filter through the system property, so aggregation must leave it
        // out.
        System.setProperty("weblogic.oif.serialFilter", "d.E");
        List<String> classes = new ArrayList<String>(List.of("a.b.X", "a.b.Y", "c.Z", "d.E"));
        // a.b.X and a.b.Y share the package a.b and collapse to a.b.*, c.Z stays as it is, and d.E
        // is dropped. Lone classes come before wildcard entries in the result.
        assertEquals(List.of("c.Z", "a.b.*"), JEP290AggregateHelper.aggregateToPackages(classes, Scope.WEBLOGIC));
        // The same list is joined with semicolons, with d.E excluded because it is in the filter
        // list passed in.
        assertEquals("c.Z;a.b.*", JEP290AggregateHelper.getLoggingFilterStringFromList(classes, List.of("d.E")));
    }
}
