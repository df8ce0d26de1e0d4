/*
 * Stand-in for the host server's security service manager: each thread has a current subject
 * (anonymous unless runAs set one), and the kernel identity checks compare against the one kernel
 * identity.
 */
package weblogic.security.service;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Keeps the current subject per thread: runAs sets it for the action and restores the previous one
 * after, even on failure; the kernelId arguments are ignored here.
 */
public final class SecurityServiceManager {
    private static final AuthenticatedSubject ANONYMOUS = new AuthenticatedSubject("<anonymous>");
    private static final ThreadLocal<AuthenticatedSubject> CURRENT = new ThreadLocal<AuthenticatedSubject>();

    public static <T> T runAs(AuthenticatedSubject kernelId, AuthenticatedSubject subject,
            PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
        AuthenticatedSubject previous = CURRENT.get();
        CURRENT.set(subject);
        try {
            return action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        } finally {
            CURRENT.set(previous);
        }
    }

    public static AuthenticatedSubject getCurrentSubject(AuthenticatedSubject kernelId) {
        AuthenticatedSubject current = CURRENT.get();
        return current != null ? current : ANONYMOUS;
    }

    public static boolean isKernelIdentity(AuthenticatedSubject subject) {
        return subject == AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
    }

    public static void checkKernelPermission() {
        AuthenticatedSubject current = getCurrentSubject(null);
        if (!isKernelIdentity(current)) {
            throw new SecurityException("Subject '" + current + "' is not the kernel identity");
        }
    }
}
