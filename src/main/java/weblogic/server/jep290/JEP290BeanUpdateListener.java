/*
 * Applies live changes to the allowlist configuration bean to the object-input filter runtime
 * during the activate phase of a configuration update. Each of three passes scans the same
 * property-update list and reacts to CHANGE updates of one property name, reading the new value
 * from the proposed bean.
 */
package weblogic.server.jep290;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.diagnostics.debug.DebugLogger;
import weblogic.management.configuration.AllowListMBean;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;
import weblogic.utils.io.oif.WebLogicObjectInputFilter.Scope;

public class JEP290BeanUpdateListener implements BeanUpdateListener {

    /**
     * Instance obtained once when the listener is created and reused for every polling-interval
     * change.
     */
    private JEP290FileManager jep290FileManager = JEP290FileManager.getInstance();
    private static DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");
    
    /**
     * Never rejects an update, so every proposed value reaches activateUpdate.
     */
    @Override
    public void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException {
        //do nothing
    }

    /**
     * Order matters when several properties change together. If recording is turned on in the same
     * event, the recording pass runs after the violation-action pass and overrides the action just
     * applied with "ignore".
     */
    @Override
    public void activateUpdate(BeanUpdateEvent event) throws BeanUpdateFailedException {
        allowListViolationActionChanged(event);
        allowListRecordingChanged(event);           
        allowListSerialPropIntervalChanged(event);
    }

    /**
     * Nothing to undo, since changes are applied only during activation.
     */
    @Override
    public void rollbackUpdate(BeanUpdateEvent event) {
        //do nothing
    }

    private void allowListViolationActionChanged(BeanUpdateEvent event) {
        BeanUpdateEvent.PropertyUpdate[] updated = event.getUpdateList();
        for (BeanUpdateEvent.PropertyUpdate propertyUpdate : updated){
            int updateType = propertyUpdate.getUpdateType();
            switch(updateType) {
                case BeanUpdateEvent.PropertyUpdate.CHANGE:   
                    String name = propertyUpdate.getPropertyName();                   
                    // The cast assumes the proposed bean is an AllowListMBean; another bean type
                    // would throw ClassCastException.
                    AllowListMBean proposedBean = (AllowListMBean) event.getProposedBean();
                    if (name.equals("AllowListViolationAction")) {
                        WebLogicObjectInputFilter.setAllowListViolationAction(proposedBean.getAllowListViolationAction());
                        // need to update filters when AllowListViolationAction changes on the fly
                        WebLogicObjectInputFilter.updateWeblogicFilterWrappers();
                        WebLogicObjectInputFilter.updateGlobalFilterWrappers();
                    }   
                    break;
            }
        }

    }

    private void allowListRecordingChanged(BeanUpdateEvent event) {        
        BeanUpdateEvent.PropertyUpdate[] updated = event.getUpdateList();
        for (BeanUpdateEvent.PropertyUpdate propertyUpdate : updated){
            int updateType = propertyUpdate.getUpdateType();
            switch(updateType) {
                case BeanUpdateEvent.PropertyUpdate.CHANGE:
                    String name = propertyUpdate.getPropertyName();                    
                    AllowListMBean proposedBean = (AllowListMBean) event.getProposedBean();
                    if (name.equals("AllowListRecordingEnabled")) {
                        // Enabling recording forces the action to "ignore". It also rebuilds both
                        // scopes' exclude package lists before the recording timer starts, so the
                        // lists are populated when recorded classes are aggregated.
                        if (proposedBean.isAllowListRecordingEnabled()) {
                            WebLogicObjectInputFilter.setAllowListRecordingEnabled(true);
                            WebLogicObjectInputFilter.setAllowListViolationAction("ignore");
                            JEP290AggregateHelper.setExcludePackages(Scope.WEBLOGIC);
                            JEP290AggregateHelper.setExcludePackages(Scope.GLOBAL);
                            JEP290Service.startRecordedClassesTimerThread();
                        } else {
                            WebLogicObjectInputFilter.setAllowListRecordingEnabled(false);
                            // Disabling restores the action configured on the proposed bean and
                            // stops the recording timer.
                            WebLogicObjectInputFilter.setAllowListViolationAction(proposedBean.getAllowListViolationAction());                            
                            JEP290Service.cancelRecordedTimerThread();
                        }   
                        // need to update filters when the action changes with recording on the fly
                        WebLogicObjectInputFilter.updateWeblogicFilterWrappers();
                        WebLogicObjectInputFilter.updateGlobalFilterWrappers();
                    }                        
                    break;
            }
        }
    }

    private void allowListSerialPropIntervalChanged(BeanUpdateEvent event) {
        BeanUpdateEvent.PropertyUpdate[] updated = event.getUpdateList();
        for (BeanUpdateEvent.PropertyUpdate propertyUpdate : updated){
            int updateType = propertyUpdate.getUpdateType();
            switch(updateType) {
                case BeanUpdateEvent.PropertyUpdate.CHANGE:  
                    String name = propertyUpdate.getPropertyName();                                     
                    AllowListMBean proposedBean = (AllowListMBean) event.getProposedBean();
                    if (name.equals("SerialPropFilePollingInterval")) {
                        // The configured interval is scaled by 1000 before it is passed on, e.g. a
                        // value of 5 becomes 5000.
                        jep290FileManager.setPollInterval(proposedBean.getSerialPropFilePollingInterval()*1000);
                    }                        
                    break;
            }
       }   
    }

}
