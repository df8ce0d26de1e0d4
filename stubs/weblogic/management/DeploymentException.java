/*
 * Stand-in for the host server's checked deployment failure.
 */
package weblogic.management;

public class DeploymentException extends Exception {
    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
