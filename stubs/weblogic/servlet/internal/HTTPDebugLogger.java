/*
 * Stand-in for the host server's HTTP debug logger: the debug logger DebugHttp, enabled by the
 * system property weblogic.debug.DebugHttp.
 */
package weblogic.servlet.internal;

import weblogic.diagnostics.debug.DebugLogger;

public final class HTTPDebugLogger {
    private static final DebugLogger LOGGER = DebugLogger.getDebugLogger("DebugHttp");

    public static boolean isEnabled() {
        return LOGGER.isDebugEnabled();
    }

    public static void debug(String message, Throwable t) {
        LOGGER.debug(message, t);
    }
}
