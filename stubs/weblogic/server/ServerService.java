/*
 * Stand-in for the host server's service contract: every server service is found under it.
 */
package weblogic.server;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface ServerService {
}
