/*
 * Stand-in for the host server's service base: when HK2 brings the service up (its run level is
 * reached) start runs, and when HK2 takes it down stop runs, both as the kernel identity.
 */
package weblogic.server;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.glassfish.hk2.api.PostConstruct;
import org.glassfish.hk2.api.PreDestroy;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;

public abstract class AbstractServerService implements ServerService, PostConstruct, PreDestroy {
    private static final AuthenticatedSubject KERNEL_ID = AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    public abstract void start() throws ServiceFailureException;

    public abstract void stop() throws ServiceFailureException;

    public void postConstruct() {
        runAsKernel(() -> { start(); return null; });
    }

    public void preDestroy() {
        runAsKernel(() -> { stop(); return null; });
    }

    private static void runAsKernel(PrivilegedExceptionAction<Void> action) {
        try {
            SecurityServiceManager.runAs(KERNEL_ID, KERNEL_ID, action);
        } catch (PrivilegedActionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
