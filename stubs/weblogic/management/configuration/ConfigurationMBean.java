/*
 * Stand-in for the host server's configuration bean base: holds the bean's update listeners and
 * commits a change to them as the host does, prepare on each listener and then activate on each,
 * running as the kernel identity.
 */
package weblogic.management.configuration;

import java.security.AccessController;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;

public abstract class ConfigurationMBean implements Cloneable {
    private List<BeanUpdateListener> listeners = new CopyOnWriteArrayList<BeanUpdateListener>();

    public void addBeanUpdateListener(BeanUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeBeanUpdateListener(BeanUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends one CHANGE of the named property; the bean already holds the new value, and the
     * proposed bean is a copy of it.
     */
    protected void commitChange(String propertyName) {
        commit(new BeanUpdateEvent(this, copy(),
                new BeanUpdateEvent.PropertyUpdate(propertyName, BeanUpdateEvent.PropertyUpdate.CHANGE, null, null)));
    }

    protected void commit(final BeanUpdateEvent event) {
        AuthenticatedSubject kernelId = AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
        try {
            SecurityServiceManager.runAs(kernelId, kernelId, () -> {
                for (BeanUpdateListener listener : listeners) {
                    listener.prepareUpdate(event);
                }
                for (BeanUpdateListener listener : listeners) {
                    listener.activateUpdate(event);
                }
                return null;
            });
        } catch (Exception e) {
            throw new IllegalStateException("Configuration change failed: " + e, e);
        }
    }

    private ConfigurationMBean copy() {
        try {
            ConfigurationMBean copy = (ConfigurationMBean) clone();
            copy.listeners = new CopyOnWriteArrayList<BeanUpdateListener>();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
