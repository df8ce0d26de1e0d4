/*
 * Blocks authenticated users whose principal name fully matches one of a set of configured regular
 * expressions. init reads the expressions from numbered init parameters and compiles them.
 * doFilter passes a request straight on when no valid pattern exists, when the request or response
 * is not HTTP, or when no principal is present. A matching user is logged, their session is
 * invalidated (or the stale session cookie is removed when no session exists), they get 403
 * Forbidden, and the rest of the chain is skipped. destroy clears the patterns, after which every
 * request passes.
 */
package weblogic.servlet.security.internal;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.servlet.HTTPLogger;
import weblogic.servlet.WebLogicServletContext;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.security.ServletAuthentication;

/**
 * Allows restriction of users who won't be able to access
 * application at all.
 */
public class RestrictUserManagementAccessFilter implements Filter {

    private static final DebugLogger LOGGER = DebugLogger.getDebugLogger("DebugWebAppSecurity");

    /**
     * Prefix for the init parameter names; an index 0, 1, 2 and so on is appended to form each
     * name.
     */
    public static final String USERNAME_PATTERNS =
            "RestrictUserManagementAccessFilter.UsernamePatterns.";
    /**
     * Stays null when no pattern compiled, which doFilter treats as "feature off"; when set, the
     * list is never empty.
     */
    private ArrayList<Pattern> restrictUsernameRegEx = null;
    private WebAppServletContext webctx;
    private String applicationId;

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if (isDebugEnabled()) {
            String contextPath = (filterConfig != null) ? filterConfig.getServletContext().getContextPath() : "None";
            LOGGER.debug("RestrictUserManagementAccessFilter.init() - Context Path: "
                        + contextPath);
        }

        // Get restricted user data from filter init parameters
        if (filterConfig != null) {
            final WebLogicServletContext ctx = (WebLogicServletContext) filterConfig
                    .getServletContext();
            this.webctx = (WebAppServletContext) ctx;
            this.applicationId = ctx.getApplicationId();

            // Example: parameters .0 = "admin.*" and .1 = "ops[" give two strings, but "ops["
            // fails to compile and is dropped, leaving one pattern.
            ArrayList<String> restrictUsernameParams = getArrayConfig(
                    USERNAME_PATTERNS, filterConfig);
            ArrayList<Pattern> restrictUsernames =
                    getPatternsList(restrictUsernameParams);

            if (!restrictUsernames.isEmpty()) {
                this.restrictUsernameRegEx = restrictUsernames;
            }
        }
        if (isDebugEnabled()) {
            LOGGER.debug("RestrictUserManagementAccessFilter.init() - Restrict username patterns: "
                    + ((restrictUsernameRegEx != null) ? restrictUsernameRegEx.toString() : "None"));
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
        // After destroy, doFilter takes the no-patterns path and passes every request on.
        restrictUsernameRegEx = null;
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        if (isDebugEnabled() && (request instanceof HttpServletRequest)) {
            LOGGER.debug("RestrictUserManagementAccessFilter.doFilter() - URI: "
                        + ((HttpServletRequest)request).getRequestURI());
        }

        // This check comes before the HTTP type check, so without patterns every request is passed
        // on whatever its type.
        if (restrictUsernameRegEx == null) {
            if (isDebugEnabled()) {
                LOGGER.debug("RestrictUserManagementAccessFilter.doFilter() - "
                        + "Restrict Username Patterns NOT configured!");
            }
            filterChain.doFilter(request, response);
            return;
        }

        // A non-HTTP request has no user principal to check, so it is passed on unchanged.
        if (!(request instanceof HttpServletRequest) ||
                !(response instanceof HttpServletResponse)) {
            filterChain.doFilter(request, response);
            return;
        }

        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse resp = (HttpServletResponse)response;

        // Unauthenticated requests are never blocked here; a user is only checked on requests that
        // carry a principal.
        boolean isAuthenticated = isAuthenticated(req);
        if (!isAuthenticated) {
            if (isDebugEnabled()) {
                LOGGER.debug("RestrictUserManagementAccessFilter.doFilter() - "
                         + "Ignoring restrict user access check as request " +
                         "contains no authenticated Principal.");
            }
            filterChain.doFilter(request, response);
            return;
        }

        final Principal principal = req.getUserPrincipal();
        String currentSessionUser = principal.getName();
        // matches() requires the whole name to match, so "adm" does not block "admin" while
        // "adm.*" does. Matching is case-sensitive because no flags are given, and the first
        // matching pattern ends the check.
        for (Pattern usernamePattern : restrictUsernameRegEx) {
            if (usernamePattern.matcher(currentSessionUser).matches()) {
                if (isDebugEnabled()) {
                    LOGGER.debug("RestrictUserManagementAccessFilter.doFilter()"
                            + " - current user: " + currentSessionUser
                            + " matches restrict management access username pattern and is blocked access to the application.");
                }
                // Written to the HTTP log regardless of debug settings, naming both the user and
                // the application.
                HTTPLogger.logBlockUserMgmtAccess(currentSessionUser, applicationId);

                // The response ends with an error and the chain is not called, so the application
                // never sees the request.
                invalidateSessionAndSendError(req, resp);
                return;
            }
        }
        if (isDebugEnabled()) {
            LOGGER.debug("RestrictUserManagementAccessFilter.doFilter() - "
                         + "Filtering retrict user access to the application is done.");
        }
        filterChain.doFilter(request, response);
    }

    /**
     * Reads the init parameters paramPrefix + 0, paramPrefix + 1, ... up to the
     * first missing index, skipping blank values.
     */
    private static ArrayList<String> getArrayConfig(String paramPrefix,
            FilterConfig filterConfig) {
        int paramIndex = 0;
        final ArrayList<String> result = new ArrayList<String>();
        // Example: with .0 = "admin.*", .1 = "  " and .3 = "x", the result is ["admin.*"]. The
        // blank .1 is skipped but reading continues, the missing .2 stops it, and .3 is never
        // read.
        String param = filterConfig.getInitParameter(paramPrefix + paramIndex);
        while (param != null) {
            final String value = param.trim();
            if (value.length() > 0) {
                result.add(value);
            }
            ++paramIndex;
            param = filterConfig.getInitParameter(paramPrefix + paramIndex);
        }
        return result;
    }

    /**
     * Compiles the given expressions; invalid ones are logged and skipped.
     */
    private static ArrayList<Pattern> getPatternsList(ArrayList<String> regexParams) {
        ArrayList<Pattern> result = new ArrayList<Pattern>();

        for (String param : regexParams) {
            try {
                // Each expression is compiled on its own, so one bad expression does not stop the
                // others.
                result.add(Pattern.compile(param));
            } catch (PatternSyntaxException pse) {
                if (isDebugEnabled()) {
                    LOGGER.debug("Failed to compile RestrictUserManagementAccessFilter "
                            + "username regular expression '"
                            + param + "' with exception: " + pse.toString());
                }
                // Logged to the HTTP log even with debug off, naming the property the expression
                // came from.
                HTTPLogger.logRegExpCompileError(param,
                    "RestrictUserManagementAccessPattern", pse);
            }
        }
        return result;
    }

    private static boolean isDebugEnabled() {
        return (LOGGER != null) ? LOGGER.isDebugEnabled() : false;
    }

    /**
     * Returns true if the request carries an authenticated principal.
     */
    private boolean isAuthenticated(HttpServletRequest request) {
        return (null != request.getUserPrincipal());
    }

    /**
     * Invalidate session and send an error
     * @param hrequest
     * @param hresponse
     * @throws IOException
     */
    private void invalidateSessionAndSendError(HttpServletRequest hrequest,
            HttpServletResponse hresponse) throws IOException {

        // The name is captured before any invalidation so the debug messages below can show it; it
        // is null when no principal is present.
        String inSessionUser = ((null == hrequest.getUserPrincipal()) ? null
                : hrequest.getUserPrincipal().getName());

        // Get the session for the current request
        HttpSession session = hrequest.getSession(false);
        // getSession(false) never creates a session. When one exists, this branch only logs; the
        // invalidation itself happens in the block below, which both branches reach.
        if (null != session) {
            if (isDebugEnabled()) {
                LOGGER.debug("Invalidating Session = " + session.getId());
            }
        } else {
            /*
             * Session not available but the user is still logged in.
             * Unexpected.
             *
             * This is stale cookie. Hence invalidate
             * JSESSIONID cookie explicitly.
             */
            if (isDebugEnabled()) {
                LOGGER.debug("Unexpected request with JSESSIONID, but no session. " +
                        "Invalidating the JSESSIONID cookie");
            }
            try {
                // Any failure is swallowed so that the 403 response is still sent.
                ServletAuthentication.killCookie(hrequest);
            } catch (Exception e) {
                if (isDebugEnabled()) {
                    LOGGER.debug("Failed to invalidate JSESSIONID cookie " + e.getMessage());
                }
            }
        }

        {
            // Invalidate the Lingering Session.
            if (hrequest.isRequestedSessionIdValid()) {
                // Runs only while the requested session id is still valid; the boolean result
                // picks the debug message and never changes the response.
                boolean invalidated = ServletAuthentication.invalidateAll(hrequest);
                if (invalidated) {
                    if (isDebugEnabled()) {
                        LOGGER.debug("Invalidated the Lingering Session for user "
                                    + inSessionUser);
                    }
                } else if (isDebugEnabled()) {
                    LOGGER.debug("Invalidating session failed for user "
                                + inSessionUser);
                }
            } else if (isDebugEnabled()) {
                LOGGER.debug("Session already invalidated for user "
                            + inSessionUser);
            }
        }

        // A 403 is sent on every path, whether or not invalidation succeeded.
        hresponse.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
}
