/*
 * Declares no members of its own; everything comes from SessionInternalSecurityData.
 */
package weblogic.servlet.security.internal;

import weblogic.security.providers.utils.SessionInternalSecurityData;

public interface SessionSecurityData extends SessionInternalSecurityData {
}
