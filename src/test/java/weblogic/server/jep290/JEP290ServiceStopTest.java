/*
 * Stopping the service on the Admin Server runs one last recording pass.
 */
package weblogic.server.jep290;

import static weblogic.server.jep290.AllowListTestSupport.await;
import static weblogic.server.jep290.AllowListTestSupport.deserialize;
import static weblogic.server.jep290.AllowListTestSupport.read;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.utils.io.oif.WebLogicObjectInputFilter;

class JEP290ServiceStopTest {
    @TempDir
    Path domain;

    @Test
    void stopOnTheAdminServerRunsALastPass() throws Exception {
        System.setProperty("weblogic.RootDirectory", domain.toString());
        // Recording is switched on, and the 600000 ms sender interval keeps any periodic pass from
        // running during the test. Only the pass made at stop can write Second to the file.
        System.setProperty("weblogic.AllowListRecordingEnabled", "true");
        System.setProperty("weblogic.oif.serialRecordingSenderInterval", "600000");
        AllowListTestSupport.runLevels().proceedTo(10);
        // Gives the started service time to settle before a class is recorded.
        Thread.sleep(500);
        deserialize(new AllowListTestSupport.Second());

        // Dropping to run level 0 stops the service, and stopping triggers the last recording
        // pass.
        AllowListTestSupport.runLevels().proceedTo(0);
        Path recorded = Paths.get(WebLogicObjectInputFilter.getPropFileLocation());
        await("the last pass", () -> read(recorded).contains("AllowListTestSupport$Second"));
    }
}
