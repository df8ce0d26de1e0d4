/*
 * Stand-in for the host server's web application context, on Jetty: the servlet context of one
 * deployed application, as getServletContext() returns it inside the application.
 * newApplication makes the Jetty context handler that deploys an application under an id.
 */
package weblogic.servlet.internal;

import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

import weblogic.management.DeploymentException;
import weblogic.servlet.WebLogicServletContext;

public class WebAppServletContext extends ServletContextHandler.Context implements WebLogicServletContext {
    private final ServletContextHandler handler;
    private final String applicationId;

    private WebAppServletContext(ServletContextHandler handler, String applicationId) {
        handler.super();
        this.handler = handler;
        this.applicationId = applicationId;
    }

    /** A context handler (options as ServletContextHandler's) whose servlet context is a WebAppServletContext. */
    public static ServletContextHandler newApplication(String applicationId, String contextPath, int options) {
        return new ServletContextHandler(null, contextPath, options) {
            {
                _scontext = new WebAppServletContext(this, applicationId);
            }
        };
    }

    public String getApplicationId() {
        return applicationId;
    }

    /** Maps the filter, with its init parameters, on each URL pattern for requests. */
    public void registerFilter(String name, String className, String[] urlPatterns, String[] servletNames,
            Map<String, String> initParams) throws DeploymentException {
        try {
            FilterHolder holder = new FilterHolder(Class.forName(className).asSubclass(Filter.class));
            holder.setName(name);
            if (initParams != null) {
                holder.setInitParameters(initParams);
            }
            for (String urlPattern : urlPatterns) {
                handler.addFilter(holder, urlPattern, EnumSet.of(DispatcherType.REQUEST));
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new DeploymentException("Cannot register filter " + name + " (" + className + ")", e);
        }
    }
}
