/*
 * Stand-in for the host server's privileged actions: the action that gives the one kernel
 * identity of the JVM.
 */
package weblogic.security.service;

import java.security.PrivilegedAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

public final class PrivilegedActions {
    private static final AuthenticatedSubject KERNEL_ID = new AuthenticatedSubject("<kernel>");

    public static PrivilegedAction<AuthenticatedSubject> getKernelIdentityAction() {
        return () -> KERNEL_ID;
    }
}
