/*
 * Stand-in for the host server's subject manager: the same kernel identity action as
 * PrivilegedActions.
 */
package weblogic.security.subject;

import java.security.PrivilegedAction;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

public final class SubjectManager {
    public static PrivilegedAction<AuthenticatedSubject> getKernelIdentityAction() {
        return PrivilegedActions.getKernelIdentityAction();
    }
}
