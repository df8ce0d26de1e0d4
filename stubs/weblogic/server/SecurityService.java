/*
 * Stand-in for the host server's security service, which services that use security start after.
 * The security runtime itself is weblogic.security.service.SecurityServiceManager's.
 */
package weblogic.server;

import javax.inject.Named;

import org.jvnet.hk2.annotations.Service;

@Service
@Named("SecurityService")
public class SecurityService implements ServerService {
}
