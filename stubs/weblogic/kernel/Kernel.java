/*
 * Stand-in for the host server's kernel: gives this server's kernel configuration.
 */
package weblogic.kernel;

import weblogic.management.configuration.KernelMBean;

public final class Kernel {
    private static final KernelMBean CONFIG = new KernelMBean();

    public static KernelMBean getConfig() {
        return CONFIG;
    }
}
