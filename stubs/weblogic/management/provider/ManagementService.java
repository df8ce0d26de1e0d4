/*
 * Stand-in for the host server's management service: hands out the runtime view of this server's
 * configuration.
 */
package weblogic.management.provider;

import weblogic.security.acl.internal.AuthenticatedSubject;

public final class ManagementService {
    private static final RuntimeAccess RUNTIME_ACCESS = new RuntimeAccess();

    public static RuntimeAccess getRuntimeAccess(AuthenticatedSubject subject) {
        return RUNTIME_ACCESS;
    }
}
