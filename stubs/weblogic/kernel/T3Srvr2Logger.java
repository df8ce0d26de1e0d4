/*
 * Stand-in for the host server's kernel message catalog: each message is one line in the server
 * log, the java.util.logging logger of this class's name.
 */
package weblogic.kernel;

import java.util.logging.Logger;

public final class T3Srvr2Logger {
    private static final Logger LOG = Logger.getLogger(T3Srvr2Logger.class.getName());

    public static void logFilterDenied(String message) {
        LOG.warning("Deserialization filter denied: " + message);
    }

    public static void logFilterDeserializationTimeExceeded() {
        LOG.warning("Deserialization exceeded the RMI deserialization maximum time limit");
    }

    public static void logFilterFileAdded(String path) {
        LOG.info("Deserialization filter file added or changed: " + path);
    }

    public static void logFilterFileDeleted(String path) {
        LOG.info("Deserialization filter file deleted: " + path);
    }
}
