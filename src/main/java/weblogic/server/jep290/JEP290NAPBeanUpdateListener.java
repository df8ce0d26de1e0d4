/*
 * Reacts to configuration commits that affect network access points. When the server's NAP list
 * changes, this listener registers itself on newly added enabled NAPs. When a property changes on
 * a NAP bean itself, a new AllowListViolationAction is applied to the object input filter. Only
 * the activate phase acts: prepare accepts every change and rollback does nothing.
 */
package weblogic.server.jep290;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.diagnostics.debug.DebugLogger;
import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

public class JEP290NAPBeanUpdateListener implements BeanUpdateListener {
    private static DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");

    /**
     * Never rejects, so allowlist-related NAP changes cannot veto a commit.
     */
    public void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException {
    }

    public void activateUpdate(BeanUpdateEvent event) throws BeanUpdateFailedException {
        //trigger is from an NAP (or new NAP) being added or removed
        if (event.getSourceBean() instanceof ServerMBean) {
            // Events whose source is the ServerMBean are handled as NAP additions or removals;
            // every other source is handled as a NAP property change.
            allowListNPChanged(event);
        } else {
            //trigger is AllowList NAP value changed/property updated with the new value
            allowListViolationActionChanged(event);
        }
    }

    public void rollbackUpdate(BeanUpdateEvent event) {
        //Nothing to worry about for now
    }

    /**
     * Method to add the AllowList NAP to BeanUpdateListener
     *
     * @param event - Event to be intercepted
     */
    private void allowListNPChanged(BeanUpdateEvent event) {
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("allowListNPChanged(): " + event.getSourceBean() + " , event dump:");
        }
        // The update list is walked twice; this first pass only logs property names when debugging
        // is on.
        BeanUpdateEvent.PropertyUpdate[] changes = event.getUpdateList();
        for (BeanUpdateEvent.PropertyUpdate change : changes) {
            if (debugLogger.isDebugEnabled())
                debugLogger.debug(" " + change.getPropertyName());
        }

        BeanUpdateEvent.PropertyUpdate[] updated = event.getUpdateList();
        for (BeanUpdateEvent.PropertyUpdate change : updated) {
            // An added NAP gets this listener only if it is enabled, so later property changes on
            // it reach allowListViolationActionChanged. A disabled NAP is not listened to.
            if (change.getAddedObject() instanceof NetworkAccessPointMBean) {
                NetworkAccessPointMBean nap = (NetworkAccessPointMBean) change.getAddedObject();
                if (nap.isEnabled()) {
                    nap.addBeanUpdateListener(this);
                }
            } else if (change.getRemovedObject() instanceof NetworkAccessPointMBean) {
                NetworkAccessPointMBean nap = (NetworkAccessPointMBean) change.getRemovedObject();
                if (nap.isEnabled()) {
                    nap.removeBeanUpdateListener(this);
                }
            }
        }
    }

    /**
     * Called when a property of a NetworkAccessPointMBean is modified and is intercepted by event listener.
     * Capture the new value using ProposedBean and set it the corresponding variable and update the filter.
     */
    private void allowListViolationActionChanged(BeanUpdateEvent event) {
        BeanUpdateEvent.PropertyUpdate[] updated = event.getUpdateList();
        for (BeanUpdateEvent.PropertyUpdate propertyUpdate : updated) {
            // Only CHANGE, a changed property value, is handled; additions and removals inside
            // the NAP bean fall to default and are ignored.
            switch (propertyUpdate.getUpdateType()) {
                case BeanUpdateEvent.PropertyUpdate.CHANGE: // property value changed
                    String name = propertyUpdate.getPropertyName();
                    // The new value is read from the proposed bean, which carries the value being
                    // committed during activation.
                    NetworkAccessPointMBean proposedBean = (NetworkAccessPointMBean) event.getProposedBean();
                    if (name.equals("AllowListViolationAction")) {
                        // The action is set first so that rebuilding the WEBLOGIC and GLOBAL
                        // filter wrappers afterwards picks it up. Other property names leave the
                        // filter unchanged.
                        WebLogicObjectInputFilter.setAllowListViolationAction(proposedBean.getAllowListViolationAction());
                        WebLogicObjectInputFilter.updateWeblogicFilterWrappers();
                        WebLogicObjectInputFilter.updateGlobalFilterWrappers();
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
