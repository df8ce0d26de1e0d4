/*
 * Example: a management application on the stand-in web container. It starts Jetty on the port
 * given as the first argument and deploys, at /console, an application with id consoleapp that
 * holds RestrictUserManagementAccessContextListener and a servlet that greets the user and opens a
 * session. Every request needs HTTP Basic authentication against the users file (second argument,
 * default the users.properties beside this class). It runs until stopped.
 */
package weblogic.servlet.security.internal;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;

import weblogic.servlet.internal.WebAppServletContext;

public class ManagementAppExample {
    static final String USERS_FILE = "examples/weblogic/servlet/security/internal/users.properties";

    public static void main(String[] args) throws Exception {
        Server server = new Server(Integer.parseInt(args[0]));
        server.setHandler(newApplication("consoleapp", args.length > 1 ? args[1] : USERS_FILE));
        server.start();
        System.out.println("Application consoleapp is at http://localhost:" + args[0] + "/console/");
        server.join();
    }

    static ServletContextHandler newApplication(String applicationId, String usersFile) {
        ServletContextHandler app = WebAppServletContext.newApplication(applicationId, "/console",
            ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        app.addEventListener(new RestrictUserManagementAccessContextListener());
        app.addServlet(GreetingServlet.class, "/*");

        Constraint authenticated = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
        authenticated.setAuthenticate(true);
        ConstraintMapping everything = new ConstraintMapping();
        everything.setPathSpec("/*");
        everything.setConstraint(authenticated);
        ConstraintSecurityHandler security = (ConstraintSecurityHandler) app.getSecurityHandler();
        security.setLoginService(new HashLoginService("management", usersFile));
        security.setAuthenticator(new BasicAuthenticator());
        security.addConstraintMapping(everything);
        return app;
    }

    public static class GreetingServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            request.getSession(true);
            response.setContentType("text/plain");
            response.getWriter().println("Hello, " + request.getRemoteUser());
        }
    }
}
