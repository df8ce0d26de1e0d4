/*
 * Applies live changes of the kernel's RMI deserialization maximum time limit to the object-input
 * filter during the activate phase of a configuration update, reading the new value from the
 * proposed bean.
 */
package weblogic.server.jep290;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.diagnostics.debug.DebugLogger;
import weblogic.management.configuration.KernelMBean;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

/**
 * A bean update listener that acts only in the activate phase. For each CHANGE entry in the update
 * list whose property is RMIDeserializationMaxTimeLimit, it reads the new value from the proposed
 * KernelMBean and passes it to WebLogicObjectInputFilter, logging it when debugging is on. Prepare
 * never rejects an update, and rollback does not undo a limit that activate has already set.
 */
public class KernelMBeanRMIDeserialMTLUpdateListener implements BeanUpdateListener {
    /**
     * Messages are written only when the DebugDeserializationTimeLimit debug flag is enabled.
     */
    private static final DebugLogger MTLDebugLogger = DebugLogger.getDebugLogger("DebugDeserializationTimeLimit");

    @Override
    public void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException {
        //do nothing
    }

    @Override
    public void activateUpdate(BeanUpdateEvent event) throws BeanUpdateFailedException {
        // Each entry names one property; entries that are not CHANGE (additions or removals) match
        // no case and are skipped.
        BeanUpdateEvent.PropertyUpdate[] updated = event.getUpdateList();
        for (BeanUpdateEvent.PropertyUpdate propertyUpdate : updated) {
            switch (propertyUpdate.getUpdateType()) {
                case BeanUpdateEvent.PropertyUpdate.CHANGE:
                    // The proposed bean carries the values after the update, so the limit read
                    // from it is the new one, not the current one.
                    KernelMBean updateKernel = (KernelMBean) event.getProposedBean();
                    if (propertyUpdate.getPropertyName().equals("RMIDeserializationMaxTimeLimit")) {
                        WebLogicObjectInputFilter.setRMIDeserializationMaxTimeLimit(updateKernel.getRMIDeserializationMaxTimeLimit());
                        // The check keeps the message string from being built when debugging is
                        // off.
                        if (MTLDebugLogger.isDebugEnabled()) {
                            MTLDebugLogger.debug("RMIDeserializationMaxTimeLimit changed to:" + updateKernel.getRMIDeserializationMaxTimeLimit());
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void rollbackUpdate(BeanUpdateEvent event) {
        //do nothing
    }
}
