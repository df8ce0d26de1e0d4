/*
 * Stand-in for the host server's naming environment. Every initial context it gives is a view of
 * one in-JVM name space (Jetty's local naming root), which all servers in the JVM share: bind
 * fails when a name is taken, lookup fails when it is absent. The provider URL and the other
 * settings are kept in the context's environment.
 */
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Environment {
    private final Hashtable<String, Object> env = new Hashtable<String, Object>();

    public Environment() {
        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
    }

    public void setProviderUrl(String url) {
        env.put(Context.PROVIDER_URL, url);
    }

    public void setReplicateBindings(boolean replicate) {
        env.put("weblogic.jndi.replicateBindings", String.valueOf(replicate));
    }

    public void setCreateIntermediateContexts(boolean create) {
        env.put("weblogic.jndi.createIntermediateContexts", String.valueOf(create));
    }

    public void setProperty(String name, String value) {
        env.put(name, value);
    }

    public Context getInitialContext() throws NamingException {
        return new InitialContext(env);
    }
}
