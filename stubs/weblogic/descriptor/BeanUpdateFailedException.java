/*
 * Stand-in for the host server's exception by which a listener reports a failed activation.
 */
package weblogic.descriptor;

public class BeanUpdateFailedException extends Exception {
    public BeanUpdateFailedException(String message) {
        super(message);
    }
}
