/*
 * Checked exception for JEP290 handler failures, with a message and an optional cause.
 */
package weblogic.server.jep290;

public class JEP290HandlerException extends Exception {
  public JEP290HandlerException(String msg) {
    super(msg);
  }

  public JEP290HandlerException(String msg, Throwable cause) {
    super(msg,cause);
  }
}
