/*
 * Test support for the allowlist service tests: the server log lines, deserialization through the
 * WEBLOGIC-scope filter, waiting for a condition, and the HK2 run levels.
 */
package weblogic.server.jep290;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.glassfish.hk2.runlevel.RunLevelController;

import weblogic.LogCapture;
import weblogic.kernel.T3Srvr2Logger;
import weblogic.server.GlobalServiceLocator;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

/**
 * Shared helpers for the allowlist service tests. It captures the server logger's messages,
 * serializes an object in memory and reads it back through the WEBLOGIC-scope filter, polls for a
 * condition, reads and writes UTF-8 files, and looks up the HK2 run level controller that starts
 * and stops the service.
 */
final class AllowListTestSupport {
    /**
     * Captured when the class loads; the handler stays attached, so messages build up across every
     * test in the JVM.
     */
    static final List<String> SERVER_LOG = LogCapture.capture(Logger.getLogger(T3Srvr2Logger.class.getName()));

    /** Sleeps before reading its field, so a time limit shorter than that rejects the field. */
    static class Slow implements Serializable {
        Integer next = 1;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            try {
                // The delay comes before defaultReadObject, so the time already spent counts when
                // the Integer field is checked.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // readObject may throw only IOException or ClassNotFoundException, so the
                // interrupt is wrapped.
                throw new IOException(e);
            }
            in.defaultReadObject();
        }
    }

    /**
     * Two distinct, empty Serializable classes, so a test can allow or record one of them without
     * the other.
     */
    static class First implements Serializable {
    }

    static class Second implements Serializable {
    }

    /** True when the object passes the WEBLOGIC-scope filter, false when the filter rejects it. */
    static boolean deserialize(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the output stream first ensures the byte array holds the whole stream before it
        // is read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The filter has to be set before readObject, because the stream checks it while reading.
        in.setObjectInputFilter(WebLogicObjectInputFilter.getFilter(WebLogicObjectInputFilter.Scope.WEBLOGIC));
        try {
            in.readObject();
            return true;
        } catch (InvalidClassException e) {
            return false;
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with 50 ms pauses, about 10 seconds in all, before failing with
        // the description.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file reads as empty, so callers can poll for a file that has
            // not yet been written.
            return "";
        }
    }

    static void write(Path file, String content) throws IOException {
        // The parent directories are created first, and the write creates the file or replaces its
        // content.
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Tests raise and lower its run level to start and stop the service.
     */
    static RunLevelController runLevels() {
        return GlobalServiceLocator.getServiceLocator().getService(RunLevelController.class);
    }
}
