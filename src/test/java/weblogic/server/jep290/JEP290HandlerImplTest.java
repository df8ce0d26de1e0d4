/*
 * The Admin Server's handler and the broadcaster client that reaches it: the kernel identity
 * guard, the checksum comparison, and the client's buffer while no handler is known.
 */
package weblogic.server.jep290;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weblogic.server.jep290.AllowListTestSupport.await;
import static weblogic.server.jep290.AllowListTestSupport.read;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

class JEP290HandlerImplTest {
    /**
     * The kernel identity is fetched once, inside a privileged action. Each runAs call below
     * passes it both as the subject to run as and as the caller.
     */
    private static final AuthenticatedSubject KERNEL = AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    @TempDir
    static Path domain;
    static Path recorded;

    @BeforeAll
    static void adminServer() {
        // The root directory must be set before getPropFileLocation is called, so that the
        // recorded file's path lies inside the temporary domain.
        System.setProperty("weblogic.RootDirectory", domain.toString());
        recorded = Paths.get(WebLogicObjectInputFilter.getPropFileLocation());
    }

    /**
     * Builds the two-slot list the handler takes. Slot 0 holds the serial classes and slot 1 is
     * null.
     */
    private static ArrayList<List<String>> pair(String serialClass) {
        ArrayList<List<String>> classes = new ArrayList<List<String>>();
        classes.add(new ArrayList<String>(List.of(serialClass)));
        classes.add(null);
        return classes;
    }

    @Test
    void onlyTheKernelIdentityChangesTheFileAndChecksumsDecideWhatIsReturned() throws Exception {
        JEP290Handler handler = JEP290HandlerImpl.getInstance();
        // getInstance returns one shared handler, so both calls yield the same object.
        assertSame(handler, JEP290HandlerImpl.getInstance());

        // The call is made outside runAs, so the kernel-identity guard leaves the file unwritten.
        handler.sendJep290FilterLoggedClasses(pair("com.anon.Sent"));
        assertFalse(Files.exists(recorded), "a caller that is not the kernel identity changes nothing");
        // With no recorded file yet, a checksum query returns null even under the kernel identity.
        assertNull(SecurityServiceManager.runAs(KERNEL, KERNEL, () -> handler.hasFileChanged(0)), "no file yet");

        SecurityServiceManager.runAs(KERNEL, KERNEL, () -> { handler.sendJep290FilterLoggedClasses(pair("com.kernel.Sent")); return null; });
        assertTrue(read(recorded).contains("weblogic.oif.serialFilter=com.kernel.Sent"), read(recorded));

        long checkSum = FilterFileHelper.getFileCheckSum(recorded.toString());
        // When the caller's checksum matches the file's checksum, nothing is returned. checkSum +
        // 1 can never match, so the next call gets the file's properties.
        assertNull(SecurityServiceManager.runAs(KERNEL, KERNEL, () -> handler.hasFileChanged(checkSum)));
        Properties content = SecurityServiceManager.runAs(KERNEL, KERNEL, () -> handler.hasFileChanged(checkSum + 1));
        assertEquals("com.kernel.Sent", content.getProperty("weblogic.oif.serialFilter"));
        // The checksums differ here as well, but without the kernel identity the handler returns
        // null.
        assertNull(handler.hasFileChanged(checkSum + 1), "a caller that is not the kernel identity gets nothing");
    }

    @Test
    void broadcastKeepsTheNewestPairUntilAHandlerIsFound() throws Exception {
        JEP290BroadcasterClient client = JEP290BroadcasterClient.getInstance();
        // No handler is known yet, so the client buffers the broadcast. The second broadcast
        // replaces the first.
        client.broadcast(new ArrayList<String>(List.of("com.old.Dropped")), null);
        client.broadcast(new ArrayList<String>(List.of("com.newest.Kept")), null);

        // Once the handler is found, the buffered pair is delivered asynchronously, so the file is
        // polled with await rather than read at once.
        client.initJEP290Handler(false);
        await("the buffered pair", () -> read(recorded).contains("com.newest.Kept"));
        assertFalse(read(recorded).contains("com.old.Dropped"));
    }
}
