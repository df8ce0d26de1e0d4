/*
 * Stand-in for the host server's unchecked remote call failure, carrying the nested cause.
 */
package weblogic.rmi.extensions;

public class RemoteRuntimeException extends RuntimeException {
    public RemoteRuntimeException(Throwable nested) {
        super(nested);
    }

    public Throwable getNested() {
        return getCause();
    }
}
