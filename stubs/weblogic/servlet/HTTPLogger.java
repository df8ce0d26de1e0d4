/*
 * Stand-in for the host server's HTTP message catalog: each message is one line in the server
 * log, the java.util.logging logger of this class's name.
 */
package weblogic.servlet;

import java.util.logging.Logger;

public final class HTTPLogger {
    private static final Logger LOG = Logger.getLogger(HTTPLogger.class.getName());

    public static void logBlockUserMgmtAccess(String user, String appId) {
        LOG.warning("User " + user + " is blocked from accessing the management application " + appId);
    }

    public static void logRegExpCompileError(String regex, String property, Throwable t) {
        LOG.warning("Invalid regular expression '" + regex + "' in " + property + ": " + t);
    }

    public static void logRegisterFilterServiceFail(String filter, String appId, Throwable t) {
        LOG.warning("Failed to register filter " + filter + " for application " + appId + ": " + t);
    }
}
