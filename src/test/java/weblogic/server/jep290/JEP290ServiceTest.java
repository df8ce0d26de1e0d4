/*
 * The allowlist service on the Admin Server, started by HK2 at run level 10 with recording on, a
 * filter file and a recorded file already in the domain, and a deserialization time limit.
 */
package weblogic.server.jep290;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weblogic.server.jep290.AllowListTestSupport.SERVER_LOG;
import static weblogic.server.jep290.AllowListTestSupport.await;
import static weblogic.server.jep290.AllowListTestSupport.deserialize;
import static weblogic.server.jep290.AllowListTestSupport.read;
import static weblogic.server.jep290.AllowListTestSupport.write;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import weblogic.kernel.Kernel;
import weblogic.management.configuration.AllowListMBean;
import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;
import weblogic.utils.io.oif.WebLogicObjectInputFilter.Scope;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JEP290ServiceTest {
    @TempDir
    static Path domain;
    static Path recorded;
    static AllowListMBean allowList;
    /**
     * This access point is added before the service starts. Test 6 checks that one present at
     * start is listened to.
     */
    static NetworkAccessPointMBean existingAccessPoint = new NetworkAccessPointMBean(true);

    @BeforeAll
    static void startAdminServer() throws Exception {
        System.setProperty("weblogic.RootDirectory", domain.toString());
        System.setProperty("weblogic.AllowListRecordingEnabled", "true");
        // Sets a 150 ms deserialization limit, which Slow exceeds in test 1. The other two
        // intervals, 200 ms and 100 ms, keep the awaits short.
        System.setProperty("weblogic.RMIDeserializationMaxTimeLimit", "150");
        System.setProperty("weblogic.oif.serialRecordingSenderInterval", "200");
        System.setProperty("weblogic.oif.serialFilterPollingInterval", "100");
        Path security = domain.resolve("config/security");
        // The filter file allows java.util.* only. That covers ArrayList but not AtomicLong, which
        // test 4 shows being denied.
        write(security.resolve("app-serial.properties"), "weblogic.oif.serialFilter=java.util.*\n");
        recorded = Paths.get(WebLogicObjectInputFilter.getPropFileLocation());
        // Seeds the recorded file with com.seed.Old, an entry that test 2 expects to survive the
        // service's later writes.
        write(recorded, "weblogic.oif.serialFilter=com.seed.Old\n");
        allowList = ManagementService.getRuntimeAccess(null).getDomain().getAllowList();
        ManagementService.getRuntimeAccess(null).getServer().addNetworkAccessPoint(existingAccessPoint);

        // HK2 starts the service at run level 10. Every property and file above must be in place
        // first.
        AllowListTestSupport.runLevels().proceedTo(10);
    }

    @Test
    @Order(1)
    void startInstallsTheFilterHooksAndAppliesTheFilesPresent() throws Exception {
        // Once the service is running, test code cannot set the violation action directly.
        assertThrows(SecurityException.class, () -> WebLogicObjectInputFilter.setAllowListViolationAction("deny"));
        assertEquals(List.of("java.util.*"), WebLogicObjectInputFilter.getFilterAllowlists(Scope.WEBLOGIC));
        // AtomicLong is outside the filter, yet deserialization succeeds because recording is on.
        assertTrue(deserialize(new AtomicLong()), "recording forces the action to ignore");
        // Slow takes longer than the 150 ms limit, so it is rejected and a time-limit line is
        // logged.
        assertFalse(deserialize(new AllowListTestSupport.Slow()), "the seeded time limit applies");
        assertTrue(SERVER_LOG.stream().anyMatch(line -> line.contains("time limit")));
    }

    @Test
    @Order(2)
    void recordingOnTheAdminServerWritesTheRecordedFilterFile() throws Exception {
        deserialize(new StringBuilder("x")); // with Integer and Number seen before: java.lang.*
        deserialize(new AllowListTestSupport.First());
        deserialize(new AllowListTestSupport.Second());
        deserialize(new java.util.ArrayList<String>());
        // The file is written by the sender on its 200 ms interval, so the test waits for the
        // aggregated package rather than reading at once.
        await("the recorded file", () -> read(recorded).contains("weblogic.server.jep290.*"));
        String serialEntry = FilterFileHelper.loadProperties(recorded.toString()).getProperty("weblogic.oif.serialFilter");
        List<String> serial = Arrays.asList(serialEntry.split(";"));
        // The seeded entry is kept alongside the new ones. The recorded java.lang classes and this
        // test package's classes each collapse into a pkg.* entry.
        assertTrue(serial.containsAll(List.of("com.seed.Old", "java.lang.*", "weblogic.server.jep290.*")), serialEntry);
        assertFalse(serial.contains("java.util.ArrayList"), "java.util.* is in a filter file already");
    }

    @Test
    @Order(3)
    void eachAggregatedEntryIsSentOnce() throws Exception {
        // getNewList is private, so it is reached by reflection. It returns only entries not
        // returned before.
        Method getNewList = JEP290Service.class.getDeclaredMethod("getNewList", List.class, Scope.class);
        getNewList.setAccessible(true);
        // The duplicate a.B collapses to one entry within a single call. The next call then gets
        // nothing, because a.B was already returned.
        assertEquals(List.of("a.B"), getNewList.invoke(null, List.of("a.B", "a.B"), Scope.GLOBAL));
        assertEquals(List.of(), getNewList.invoke(null, List.of("a.B"), Scope.GLOBAL));
    }

    @Test
    @Order(4)
    void allowListChangesReachTheFilter() throws Exception {
        // With recording off, the configured deny takes effect and the rejected class name is
        // logged.
        allowList.setAllowListRecordingEnabled(false);
        SERVER_LOG.clear();
        assertFalse(deserialize(new AtomicLong()), "recording off: the configured deny applies");
        assertTrue(SERVER_LOG.stream().anyMatch(line -> line.contains("java.util.concurrent.atomic.AtomicLong")));

        allowList.setAllowListViolationAction("log");
        assertTrue(deserialize(new AtomicLong()));
        // Deny is restored because the tests after this one expect it.
        allowList.setAllowListViolationAction("deny");

        allowList.setSerialPropFilePollingInterval(2);
        Field pollInterval = JEP290FileManager.class.getDeclaredField("pollInterval");
        pollInterval.setAccessible(true);
        // The polling interval is set in seconds and stored in milliseconds: 2 becomes 2000.
        assertEquals(2000L, pollInterval.get(JEP290FileManager.getInstance()));
        Object monitor = JEP290FileManager.getInstance().getFileChangeMonitor();
        // Calling initialize again must not replace the file-change monitor that is already
        // running.
        JEP290FileManager.getInstance().initialize(100);
        assertSame(monitor, JEP290FileManager.getInstance().getFileChangeMonitor(), "a second initialize keeps the monitor");
    }

    @Test
    @Order(5)
    void filterFilesAddedChangedAndDeletedWhileRunningAreApplied() throws Exception {
        // The extra file sits beside the recorded file, in the directory the file manager polls.
        Path extra = recorded.resolveSibling("extra-serial.properties");
        write(extra, "weblogic.oif.serialFilter=java.lang.Number\n");
        await("the added file", () -> WebLogicObjectInputFilter.getFilterAllowlists(Scope.WEBLOGIC).contains("java.lang.Number"));
        // Allowing java.lang.Number does not cover AtomicLong.
        assertFalse(deserialize(new AtomicLong()));
        write(extra, "weblogic.oif.serialFilter=java.lang.Number;java.util.concurrent.atomic.*\n");
        // The filter now holds three entries: java.util.*, java.lang.Number and
        // java.util.concurrent.atomic.*.
        await("the changed file", () -> WebLogicObjectInputFilter.getFilterAllowlists(Scope.WEBLOGIC).size() == 3);
        assertTrue(deserialize(new AtomicLong()));
        Files.delete(extra);
        // After the delete, only java.util.* from app-serial.properties remains.
        await("the deleted file", () -> WebLogicObjectInputFilter.getFilterAllowlists(Scope.WEBLOGIC).size() == 1);
        assertFalse(deserialize(new AtomicLong()));

        assertFalse(WebLogicObjectInputFilter.getSerialListRecordedClasses().isEmpty());
        // Deleting the recorded file makes the service clear the recorded class lists.
        Files.delete(recorded);
        await("the recorded lists to clear", () -> WebLogicObjectInputFilter.getSerialListRecordedClasses().isEmpty());
    }

    @Test
    @Order(6)
    void accessPointViolationActionsReachTheFilter() throws Exception {
        existingAccessPoint.setAllowListViolationAction("log");
        assertTrue(deserialize(new AtomicLong()), "an access point present at start is listened to");
        // Deny is restored so the next checks start from deny again.
        existingAccessPoint.setAllowListViolationAction("deny");

        ServerMBean server = ManagementService.getRuntimeAccess(null).getServer();
        NetworkAccessPointMBean disabled = new NetworkAccessPointMBean(false);
        server.addNetworkAccessPoint(disabled);
        disabled.setAllowListViolationAction("ignore");
        // The ignore action set on a disabled access point has no effect, so the configured deny
        // still rejects AtomicLong.
        assertFalse(deserialize(new AtomicLong()), "a disabled access point is not listened to");

        NetworkAccessPointMBean enabled = new NetworkAccessPointMBean(true);
        server.addNetworkAccessPoint(enabled);
        // An enabled access point added while the server runs is listened to, so its ignore lets
        // AtomicLong through.
        enabled.setAllowListViolationAction("ignore");
        assertTrue(deserialize(new AtomicLong()));
    }

    @Test
    @Order(7)
    void aTimeLimitChangeReachesTheFilter() throws Exception {
        // A limit of 0 lets Slow through, and a limit of 100 ms rejects it again.
        Kernel.getConfig().setRMIDeserializationMaxTimeLimit(0);
        assertTrue(deserialize(new AllowListTestSupport.Slow()));
        Kernel.getConfig().setRMIDeserializationMaxTimeLimit(100);
        assertFalse(deserialize(new AllowListTestSupport.Slow()));
    }
}
