/*
 * Test support: collects the messages logged to a java.util.logging logger.
 */
package weblogic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class LogCapture {
    /** Holds the loggers, which the log manager keeps only weakly. */
    private static final List<Logger> LOGGERS = new CopyOnWriteArrayList<Logger>();

    public static List<String> capture(Logger logger) {
        List<String> lines = new CopyOnWriteArrayList<String>();
        LOGGERS.add(logger);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return lines;
    }
}
