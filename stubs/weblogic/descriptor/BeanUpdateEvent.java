/*
 * Stand-in for the host server's configuration change event: the bean being changed, a proposed
 * copy that holds the new values, and one PropertyUpdate per changed property.
 */
package weblogic.descriptor;

/**
 * Holds a changed bean, its proposed copy and the per-property updates as given; the update array
 * is returned as passed in, not copied.
 */
public class BeanUpdateEvent {
    private final Object sourceBean;
    private final Object proposedBean;
    private final PropertyUpdate[] updateList;

    public BeanUpdateEvent(Object sourceBean, Object proposedBean, PropertyUpdate... updateList) {
        this.sourceBean = sourceBean;
        this.proposedBean = proposedBean;
        this.updateList = updateList;
    }

    public Object getSourceBean() {
        return sourceBean;
    }

    public Object getProposedBean() {
        return proposedBean;
    }

    public PropertyUpdate[] getUpdateList() {
        return updateList;
    }

    public static class PropertyUpdate {
        public static final int CHANGE = 1;
        public static final int ADD = 2;
        public static final int REMOVE = 3;

        private final String propertyName;
        private final int updateType;
        private final Object addedObject;
        private final Object removedObject;

        public PropertyUpdate(String propertyName, int updateType, Object addedObject, Object removedObject) {
            this.propertyName = propertyName;
            this.updateType = updateType;
            this.addedObject = addedObject;
            this.removedObject = removedObject;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public int getUpdateType() {
            return updateType;
        }

        public Object getAddedObject() {
            return addedObject;
        }

        public Object getRemovedObject() {
            return removedObject;
        }
    }
}
