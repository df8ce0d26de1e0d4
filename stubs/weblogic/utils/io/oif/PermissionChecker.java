/*
 * Stand-in for the host server's filter permission hook: check throws when the caller may not
 * change the filter's settings.
 */
package weblogic.utils.io.oif;

public interface PermissionChecker {
    void check();
}
