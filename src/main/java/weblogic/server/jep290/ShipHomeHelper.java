/*
 * Locates the JEP290 directory that ships with the installation: lib/jep290 under the install
 * home, which the system property weblogic.home names (the working directory when unset).
 */
package weblogic.server.jep290;

import java.io.File;

public class ShipHomeHelper {
    public static String getShipHomeJep290Directory() {
        String home = System.getProperty("weblogic.home", System.getProperty("user.dir"));
        return new File(new File(home, "lib"), "jep290").getAbsolutePath();
    }
}
