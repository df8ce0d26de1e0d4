/*
 * Stand-in for the host server's unchecked management failure, carrying its cause.
 */
package weblogic.management;

public class ManagementRuntimeException extends RuntimeException {
    public ManagementRuntimeException(Throwable cause) {
        super(cause);
    }
}
