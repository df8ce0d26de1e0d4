/*
 * Stand-in for the host server's exception by which a service fails its start or stop.
 */
package weblogic.server;

public class ServiceFailureException extends Exception {
    public ServiceFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
