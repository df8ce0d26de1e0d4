/*
 * Stand-in for the host server's domain directory layout: folders under the domain root named by
 * the system property weblogic.RootDirectory (default the working directory).
 */
package weblogic.management;

import java.io.File;

public final class DomainDir {
    public static String getConfigSecurityDir() {
        File root = new File(System.getProperty("weblogic.RootDirectory", System.getProperty("user.dir")));
        return new File(new File(root, "config"), "security").getAbsolutePath();
    }
}
