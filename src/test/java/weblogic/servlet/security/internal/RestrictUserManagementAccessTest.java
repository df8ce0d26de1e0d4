/*
 * Restricting user access to the management applications, over HTTP against the example's
 * application on Jetty: the listener registers the filter from the configured patterns, and the
 * filter blocks the users whose names fully match one.
 */
package weblogic.servlet.security.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import weblogic.LogCapture;
import weblogic.servlet.HTTPLogger;
import weblogic.servlet.WebLogicServletContext;

class RestrictUserManagementAccessTest {
    /**
     * Captures HTTPLogger output so the tests can check the block and invalid-pattern messages.
     */
    private static final List<String> HTTP_LOG = LogCapture.capture(Logger.getLogger(HTTPLogger.class.getName()));

    private Server server;
    private int port;

    private ServletContextHandler deploy(String applicationId, String patterns) throws Exception {
        // The patterns go into the system property before the application is built and started.
        System.setProperty("weblogic.RestrictUserManagementAccessPatterns", patterns);
        ServletContextHandler app = ManagementAppExample.newApplication(applicationId, ManagementAppExample.USERS_FILE);
        // Port 0 lets the server pick a free port. start() reads the actual port back after the
        // server starts.
        server = new Server(0);
        server.setHandler(app);
        return app;
    }

    private void start() throws Exception {
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterEach
    void stop() throws Exception {
        // Stops the server left by the last deploy. The second test also stops and redeploys
        // partway through.
        server.stop();
    }

    private HttpResponse<String> get(String path, String user, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/console" + path));
        if (user != null) {
            // admin authenticates with admin-password and every other user with monitor-password.
            String password = user.equals("admin") ? "admin-password" : "monitor-password";
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
        }
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String sessionCookie(HttpResponse<String> response) {
        // Returns the name=value part of the first Set-Cookie header, or an empty string when
        // there is none.
        return response.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
    }

    @Test
    void aMatchingUserIsForbiddenAndLosesTheSessionWhileOthersPass() throws Exception {
        ServletContextHandler app = deploy("consoleapp", "mon.*");
        Constraint open = new Constraint();
        ConstraintMapping publicPath = new ConstraintMapping();
        publicPath.setPathSpec("/public/*");
        publicPath.setConstraint(open);
        ((ConstraintSecurityHandler) app.getSecurityHandler()).addConstraintMapping(publicPath);
        start();

        HttpResponse<String> admin = get("/", "admin", null);
        // admin does not match mon.*, so it passes and receives a session cookie.
        assertEquals("Hello, admin", admin.body().trim());
        String session = sessionCookie(admin);

        // monitor1 matches mon.* and is refused while presenting admin's session.
        assertEquals(403, get("/", "monitor1", session).statusCode());
        assertTrue(HTTP_LOG.contains("User monitor1 is blocked from accessing the management application consoleapp"));
        // The blocked request invalidated that session, so admin is given a new cookie.
        assertNotEquals(session, sessionCookie(get("/", "admin", session)), "the session was invalidated");

        HttpResponse<String> stale = get("/", "monitor1", "JSESSIONID=stale");
        assertEquals(403, stale.statusCode());
        // A blocked request with an unknown session gets that cookie expired.
        assertTrue(stale.headers().firstValue("Set-Cookie").orElse("").contains("Max-Age=0"), "the stale cookie is expired");

        // With no principal, the filter lets the request through and the application greets null.
        assertEquals("Hello, null", get("/public/", null, null).body().trim(), "no principal passes");
    }

    @Test
    void otherApplicationsAndAnEmptyPatternListAreLeftAlone() throws Exception {
        // The patterns apply only to consoleapp, so a user matching mon.* still passes in
        // otherapp.
        deploy("otherapp", "mon.*");
        start();
        assertEquals(200, get("/", "monitor1", null).statusCode());
        stop();
        // An empty pattern list blocks no one, even in consoleapp.
        deploy("consoleapp", "");
        start();
        assertEquals(200, get("/", "monitor1", null).statusCode());
    }

    @Test
    void patternsMatchWholeNamesAndBlankOrInvalidOnesAreSkipped() throws Exception {
        // The blank entry is skipped and mon[ is logged and skipped. adm does not match the whole
        // of admin, while monitor\d matches all of monitor1.
        deploy("consoleapp", " ,mon[,adm,monitor\\d");
        start();
        assertEquals(200, get("/", "admin", null).statusCode());
        assertEquals(403, get("/", "monitor1", null).statusCode());
        assertTrue(HTTP_LOG.stream().anyMatch(line -> line.startsWith("Invalid regular expression 'mon['")));
    }

    @Test
    void theFilterReadsPatternsUpToTheFirstMissingIndex() throws Exception {
        ServletContextHandler app = deploy("consoleapp", "");
        // The filter is registered directly with init parameters at indexes 0 and 2. With index 1
        // missing, reading stops after 0, so only adm.* applies: admin is blocked and monitor1
        // passes.
        app.addEventListener(new ServletContextListener() {
            public void contextInitialized(ServletContextEvent event) {
                try {
                    ((WebLogicServletContext) event.getServletContext()).registerFilter("restrict",
                        RestrictUserManagementAccessFilter.class.getName(), new String[]{"/*"}, null,
                        Map.of(RestrictUserManagementAccessFilter.USERNAME_PATTERNS + "0", "adm.*",
                               RestrictUserManagementAccessFilter.USERNAME_PATTERNS + "2", "mon.*"));
                } catch (Exception e) {
                    // contextInitialized cannot throw a checked exception, so any failure is
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        });
        start();
        assertEquals(403, get("/", "admin", null).statusCode());
        assertEquals(200, get("/", "monitor1", null).statusCode());
    }
}
