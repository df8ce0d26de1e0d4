/*
 * Stand-in for the host server's marker interface of session security data.
 */
package weblogic.security.providers.utils;

public interface SessionInternalSecurityData {
}
