/*
 * Example: plays the host server for the deserialization allowlist service. It raises the HK2 run
 * level to 10, which starts JEP290Service, deserializes through the WEBLOGIC-scope filter one
 * object of each Serializable class named on the command line (made with its no-argument
 * constructor), waits (while recording) for a recording pass to write the recorded filter file,
 * prints that file, and lowers the run level to 0, which stops the service.
 */
package weblogic.server.jep290;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.glassfish.hk2.runlevel.RunLevelController;

import weblogic.management.provider.ManagementService;
import weblogic.server.GlobalServiceLocator;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

public class AllowListServerExample {
    public static void main(String[] args) throws Exception {
        RunLevelController runLevels = GlobalServiceLocator.getServiceLocator().getService(RunLevelController.class);
        runLevels.proceedTo(10);
        long started = System.currentTimeMillis() / 1000 * 1000;

        for (String className : args) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(Class.forName(className).getDeclaredConstructor().newInstance());
            }
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            in.setObjectInputFilter(WebLogicObjectInputFilter.getFilter(WebLogicObjectInputFilter.Scope.WEBLOGIC));
            try {
                System.out.println("Deserialized " + in.readObject().getClass().getName());
            } catch (InvalidClassException e) {
                System.out.println("Rejected " + className + ": " + e.getMessage());
            }
        }

        File recorded = new File(WebLogicObjectInputFilter.getPropFileLocation());
        boolean recording = ManagementService.getRuntimeAccess(null).getDomain().getAllowList().isAllowListRecordingEnabled();
        for (int i = 0; recording && i < 300 && recorded.lastModified() < started; i++) {
            Thread.sleep(100);
        }
        if (recorded.exists()) {
            System.out.println("Recorded filter file " + recorded + ":");
            System.out.print(new String(Files.readAllBytes(Paths.get(recorded.getPath())), "UTF-8"));
        } else {
            System.out.println("No recorded filter file at " + recorded);
        }
        runLevels.proceedTo(0);
    }
}
