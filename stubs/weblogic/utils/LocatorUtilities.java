/*
 * Stand-in for the host server's service lookup helper over the global service locator.
 */
package weblogic.utils;

import weblogic.server.GlobalServiceLocator;

public final class LocatorUtilities {
    public static <T> T getService(Class<T> type) {
        return GlobalServiceLocator.getServiceLocator().getService(type);
    }
}
