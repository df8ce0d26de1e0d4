/*
 * Stand-in for the host server's exception by which a listener vetoes a configuration change.
 */
package weblogic.descriptor;

public class BeanUpdateRejectedException extends Exception {
    public BeanUpdateRejectedException(String message) {
        super(message);
    }
}
