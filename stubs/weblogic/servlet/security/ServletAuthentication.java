/*
 * Stand-in for the host server's servlet authentication helper, on Jetty: ends a user's session
 * and removes a stale session cookie.
 */
package weblogic.servlet.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Request;

public final class ServletAuthentication {
    /** Expires the session cookie on the response of this request. */
    public static void killCookie(HttpServletRequest request) {
        Cookie cookie = new Cookie(request.getServletContext().getSessionCookieConfig().getName(), "");
        cookie.setMaxAge(0);
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        Request.getBaseRequest(request).getResponse().addCookie(cookie);
    }

    /** Invalidates the request's session; true when there was one to invalidate. */
    public static boolean invalidateAll(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }
        session.invalidate();
        return true;
    }
}
