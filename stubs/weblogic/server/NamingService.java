/*
 * Stand-in for the host server's naming service, which services that use naming start after. The
 * name space itself is weblogic.jndi.Environment's.
 */
package weblogic.server;

import javax.inject.Named;

import org.jvnet.hk2.annotations.Service;

@Service
@Named("NamingService")
public class NamingService implements ServerService {
}
