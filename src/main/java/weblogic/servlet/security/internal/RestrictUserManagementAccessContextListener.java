/*
 * Registers RestrictUserManagementAccessFilter over the whole URL space of a fixed set of
 * management applications, but only when the domain's web app container has
 * restrict-user-management-access patterns configured. contextInitialized runs on each application
 * start, reads the patterns, and passes them to the filter as init parameters numbered from zero
 * under the filter's USERNAME_PATTERNS prefix. Applications whose id is not in mgmtApps are left
 * untouched. A registration failure is logged and not rethrown, and nothing is undone on shutdown.
 */
package weblogic.servlet.security.internal;

import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.management.DeploymentException;
import weblogic.management.configuration.WebAppContainerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.servlet.HTTPLogger;
import weblogic.servlet.WebLogicServletContext;

public class RestrictUserManagementAccessContextListener implements ServletContextListener {

    private static final DebugLogger LOGGER = DebugLogger.getDebugLogger("DebugWebAppSecurity");
    /**
     * Kernel identity obtained once at class load and used to reach the domain configuration
     * below.
     */
    private static final AuthenticatedSubject KERNELID = AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    private static final String[] RESTRICTUSER_URL_PATTERNS = new String[]{"/*"};
    private static final String RESTRICTUSER_CLASSNAME = "weblogic.servlet.security.internal.RestrictUserManagementAccessFilter";
    private static final String RESTRICTUSER_FILTER_NAME = "RestrictUserManagementAccessFilter";
    /**
     * The MBean reference is fetched once at class load; its patterns are read from it on every
     * contextInitialized call.
     */
    private static WebAppContainerMBean webAppContainer = ManagementService.getRuntimeAccess(KERNELID).getDomain().getWebAppContainer();
    /**
     * Application ids that receive the filter; the lookup is exact and case-sensitive because
     * HashSet.contains uses String.equals.
     */
    private static HashSet<String> mgmtApps = new HashSet<String>();

    static {
        mgmtApps.add("weblogic-remote-console-app");
        mgmtApps.add("wls-remote-console");
        mgmtApps.add("wls-remote-console-helper");
        mgmtApps.add("consoleapp");
        mgmtApps.add("wls-management-services");
    }

    private static boolean isDebugEnabled() {
        return (LOGGER != null) ? LOGGER.isDebugEnabled() : false;
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        boolean enabled = false;
        String[] restrictUsernamePatterns = webAppContainer.getRestrictUserManagementAccessPatterns();
        // A null or empty pattern array disables the feature, and the method returns before the
        // context is cast or read.
        if (restrictUsernamePatterns != null && restrictUsernamePatterns.length > 0) {
            enabled = true;
        }
        if (!enabled)
            return;

        final WebLogicServletContext ctx = (WebLogicServletContext) sce.getServletContext();
        String applicationId = ctx.getApplicationId();
        if (isDebugEnabled()) {
            List<String> patterns = null;
            if (restrictUsernamePatterns != null && restrictUsernamePatterns.length > 0) {
                patterns = Arrays.asList(restrictUsernamePatterns);
            }
            LOGGER.debug("RestrictUserManagementAccessContextListener.contextInitialized() - restrict username patterns: "
                        + ((patterns != null) ? patterns.toString() : "None"));
            LOGGER.debug("RestrictUserManagementAccessContextListener.contextInitialized() - Application ID: "
                        + applicationId);
        }

        try {
            // A null application id never matches, so such contexts are skipped.
            if (null != applicationId && mgmtApps.contains(applicationId)) {
                HashMap<String, String> initParams = new HashMap<String, String>();
                // Indices run from 0 to n-1 without gaps, which the filter needs because it stops
                // reading at the first missing index. Blank patterns still take an index and are
                // dropped by the filter.
                for (int i = 0; i < restrictUsernamePatterns.length; i++)
                    initParams.put(
                            RestrictUserManagementAccessFilter.USERNAME_PATTERNS + i,
                            restrictUsernamePatterns[i]);

                ctx.registerFilter(RESTRICTUSER_FILTER_NAME, RESTRICTUSER_CLASSNAME,
                                RESTRICTUSER_URL_PATTERNS, null, initParams);
                if (isDebugEnabled()) {
                    LOGGER.debug("RestrictUserManagementAccessContextListener.contextInitialized() - Registered WebLogic "
                                + "RestrictUserManagementAccessFilter for application: " + applicationId);
                }
            }
        } catch (DeploymentException exc) {
            if (isDebugEnabled()) {
                LOGGER.debug("RestrictUserManagementAccessContextListener.contextInitialized() - Failed to register WebLogic "
                        + "RestrictUserManagementAccessFilter"
                        + " for application '" + applicationId + "'"
                        + " with exception: " + exc.toString(), exc);
            }

            // Written to the HTTP log even with debug off. The exception is not rethrown, so the
            // listener returns normally without the filter in place.
            HTTPLogger.logRegisterFilterServiceFail(RESTRICTUSER_FILTER_NAME, applicationId, exc);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // No-op
    }
}
