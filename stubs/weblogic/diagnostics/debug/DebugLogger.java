/*
 * Stand-in for the host server's debug logger. A logger named N is enabled when the system
 * property weblogic.debug.N is set (to any value); its lines go to standard output.
 */
package weblogic.diagnostics.debug;

public final class DebugLogger {
    private final String name;

    private DebugLogger(String name) {
        this.name = name;
    }

    public static DebugLogger getDebugLogger(String name) {
        return new DebugLogger(name);
    }

    public boolean isDebugEnabled() {
        return System.getProperty("weblogic.debug." + name) != null;
    }

    public void debug(String message) {
        System.out.println("<Debug> <" + name + "> " + message);
    }

    public void debug(String message, Throwable t) {
        debug(message + " " + t);
    }
}
