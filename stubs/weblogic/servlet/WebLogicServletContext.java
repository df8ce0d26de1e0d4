/*
 * Stand-in for the host server's servlet context extension: the deployed application's id, and
 * filter registration while the application starts.
 */
package weblogic.servlet;

import java.util.Map;

import javax.servlet.ServletContext;

import weblogic.management.DeploymentException;

public interface WebLogicServletContext extends ServletContext {
    String getApplicationId();

    void registerFilter(String name, String className, String[] urlPatterns, String[] servletNames,
            Map<String, String> initParams) throws DeploymentException;
}
