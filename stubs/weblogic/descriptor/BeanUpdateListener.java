/*
 * Stand-in for the host server's configuration update listener: told when a commit prepares,
 * activates or rolls back a change to a bean it listens to.
 */
package weblogic.descriptor;

public interface BeanUpdateListener {
    void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException;

    void activateUpdate(BeanUpdateEvent event) throws BeanUpdateFailedException;

    void rollbackUpdate(BeanUpdateEvent event);
}
