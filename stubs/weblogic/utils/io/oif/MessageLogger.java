/*
 * Stand-in for the host server's filter logging hook: where the filter's denials and time-outs are
 * reported.
 */
package weblogic.utils.io.oif;

public interface MessageLogger {
    void logDeniedMessage(String message);

    void logFilterDeserializationTimeExceeded();
}
