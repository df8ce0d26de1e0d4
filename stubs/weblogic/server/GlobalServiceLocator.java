/*
 * Stand-in for the host server's global HK2 service locator: one per JVM, populated from the
 * META-INF/hk2-locator/default files on the class path, with the run level service enabled.
 */
package weblogic.server;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.runlevel.RunLevelServiceUtilities;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;

public final class GlobalServiceLocator {
    private static ServiceLocator locator;

    public static synchronized ServiceLocator getServiceLocator() {
        if (locator == null) {
            locator = ServiceLocatorUtilities.createAndPopulateServiceLocator();
            RunLevelServiceUtilities.enableRunLevelService(locator);
        }
        return locator;
    }
}
