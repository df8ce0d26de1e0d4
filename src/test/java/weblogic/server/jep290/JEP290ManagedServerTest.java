/*
 * A managed server and the Admin Server sharing one JVM's name space and one domain: the managed
 * server's service starts before the admin's handler is bound, an admin connection re-initialises
 * its handler, and its recorded classes reach the admin's recorded file, which it can then pull;
 * a handler that cannot be reached is asked twice and then dropped.
 */
package weblogic.server.jep290;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static weblogic.server.jep290.AllowListTestSupport.await;
import static weblogic.server.jep290.AllowListTestSupport.deserialize;
import static weblogic.server.jep290.AllowListTestSupport.read;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.jndi.Environment;
import weblogic.management.provider.ManagementService;
import weblogic.protocol.ConnectMonitorFactory;
import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

class JEP290ManagedServerTest {
    @TempDir
    Path domain;

    @Test
    void managedServerFindsTheAdminHandlerSendsItsClassesAndPullsTheRecordedFile() throws Exception {
        System.setProperty("weblogic.Name", "ms1");
        System.setProperty("weblogic.RootDirectory", domain.toString());
        System.setProperty("weblogic.oif.serialRecordingSenderInterval", "200");
        AllowListTestSupport.runLevels().proceedTo(10);
        JEP290BroadcasterClient client = JEP290BroadcasterClient.getInstance();
        assertThrows(JEP290HandlerException.class, JEP290HandlerImpl::getInstance);
        Thread.sleep(500);
        assertNull(client.getJEP290Handler(), "no admin handler bound yet");

        System.setProperty("weblogic.Name", "AdminServer");
        JEP290HandlerImpl.getInstance();
        System.setProperty("weblogic.Name", "ms1");
        ConnectMonitorFactory.getConnectMonitor().connected("AdminServer");
        await("the handler lookup", () -> client.getJEP290Handler() != null);

        ManagementService.getRuntimeAccess(null).getDomain().getAllowList().setAllowListRecordingEnabled(true);
        deserialize(new AllowListTestSupport.First());
        Path recorded = Paths.get(WebLogicObjectInputFilter.getPropFileLocation());
        await("the admin's recorded file", () -> read(recorded).contains("AllowListTestSupport$First"));
        // Both servers share the file here, so no recording pass may rewrite it while it is pulled.
        ManagementService.getRuntimeAccess(null).getDomain().getAllowList().setAllowListRecordingEnabled(false);
        Thread.sleep(500);

        assertTrue(client.fileChanged(0).getProperty("weblogic.oif.serialFilter").contains("AllowListTestSupport$First"));
        assertNull(client.fileChanged(FilterFileHelper.getFileCheckSum(recorded.toString())));

        Unreachable unreachable = new Unreachable();
        new Environment().getInitialContext().rebind(JEP290Handler.JNDI_NAME, unreachable);
        client.initJEP290Handler(false);
        await("the unreachable admin's handler", () -> client.getJEP290Handler() == unreachable);
        assertNull(client.fileChanged(0));
        assertEquals(2, unreachable.calls, "the failed call is retried once");
        assertNull(client.getJEP290Handler(), "the bad reference is dropped");
    }

    /** An Admin Server that cannot be reached: every remote call fails. */
    static class Unreachable implements JEP290Handler {
        int calls;

        public void sendJep290FilterLoggedClasses(ArrayList classes) throws RemoteException {
            throw new RemoteException("unreachable");
        }

        public Properties hasFileChanged(long checkSum) throws RemoteException {
            calls++;
            throw new RemoteException("unreachable");
        }

        public void ping() throws RemoteException {
            throw new RemoteException("unreachable");
        }
    }
}
