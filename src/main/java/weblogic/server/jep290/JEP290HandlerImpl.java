/*
 * Runs only on the Admin Server as a JNDI-bound remote object. Managed servers call it to merge
 * their recorded allowlist classes into the shared filter file and to fetch that file when their
 * copy differs. getInstance refuses on any other server and creates the one instance on first
 * call; the constructor binds that instance under its JNDI name. Both remote methods first require
 * the caller to be the kernel identity, then work under the instance lock, and file writes also
 * take a class-wide lock. Failures inside the remote methods are logged at debug level and never
 * reach the caller.
 */
package weblogic.server.jep290;

import java.io.File;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.jndi.Environment;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

/**
 * This class will be registered in JNDI on the Admin Server
 * under the name "weblogic.jep290.JEP290Handler" and will be invoked
 * remotely by managed servers in the same domain to handle JEP290-specific chores.
 */
public class JEP290HandlerImpl implements JEP290Handler {
    /**
     * Created lazily by getInstance and stays null on managed servers, because getInstance throws
     * before reaching it.
     */
    private static JEP290Handler singleton = null;
    /**
     * Resolved once at class load; it is used both to read runtime state and to decide which
     * callers pass checkForKernelId.
     */
    private static AuthenticatedSubject kernelId = AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
    private static RuntimeAccess runtimeAccess = ManagementService.getRuntimeAccess(kernelId);
    private JEP290FilterHelper jep290FilterHelper = JEP290FilterHelper.getInstance();
    private JEP290FileManager jep290FileManager = JEP290FileManager.getInstance();

    /**
     * Held around every filter file write made from this class, on top of the instance lock taken
     * by the synchronized remote methods.
     */
    private static Object jep290WriteLock = new Object();

    private static DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");

    /**
     * Synchronized so that two concurrent first calls cannot both construct and bind an instance.
     * The admin check comes first, so a managed server always gets the exception, even on repeated
     * calls.
     */
    public static synchronized JEP290Handler getInstance() throws JEP290HandlerException {
        if (!runtimeAccess.isAdminServer()) {
            throw new JEP290HandlerException("JEP290Handler doesn't exist.");
        }

        if (singleton == null) {
            try {
                singleton = new JEP290HandlerImpl();
            } catch (Exception nmex) {
                throw new JEP290HandlerException("JEP290Handler doesn't exist. ", nmex);
            }
        }

        return singleton;
    }

    /**
     * Registers JEP290HandlerImpl under the name "weblogic.jep290.JEP290Handler"
     * in JNDI.  Called only from getInstance().
     */
    private JEP290HandlerImpl() throws Exception {
        Environment env = new Environment();
        // Bindings are not replicated, and intermediate contexts for the dotted name are created
        // when missing. Unlike rebind, bind fails if the name is already taken, and that error
        // surfaces through getInstance.
        env.setReplicateBindings(false);
        env.setCreateIntermediateContexts(true);
        env.setProperty("weblogic.jndi.createUnderSharable", "true");
        Context initialCtx = env.getInitialContext();
        initialCtx.bind("weblogic.jep290.JEP290Handler", this);

        if (debugLogger.isDebugEnabled())
            debugLogger.debug("JEP290HandlerImpl: " + "weblogic.jep290.JEP290Handler");
    }

    /**
     * This method is Invoked remotely by managed server that witnessed classes being entered into
     * allowlist recording list. The aggregated classes are written to the filter file.
     */
    public synchronized void sendJep290FilterLoggedClasses(ArrayList classes) throws RemoteException {
        try {
            checkForKernelId();

            if (debugLogger.isDebugEnabled())
                debugLogger.debug("sendJep290FilterLoggedClasses - classes: " + classes + " size: " + classes.size());

            List<String> aggregateSerialClasses;
            List<String> serialFileClasses;
            List<String> aggregateGlobalClasses;
            List<String> globalFileClasses;
            // The argument must hold the WEBLOGIC-scope (serial) list at index 0 and the
            // GLOBAL-scope list at index 1. Any other shape throws here and ends up in the catch
            // below.
            ArrayList<String> serialClasses =  (ArrayList<String>)classes.get(0);
            ArrayList<String> globalClasses = (ArrayList<String>)classes.get(1);

            if (debugLogger.isDebugEnabled())
                debugLogger.debug("sendJep290FilterLoggedClasses Broadcasted - serialClasses: " + serialClasses + " globalClasses: " + globalClasses);

            // Each scope is merged in two steps: recorded class names are aggregated, then reduced
            // to package-level entries. Only the package lists are written.
            aggregateSerialClasses = JEP290AggregateHelper.aggregateClasses(serialClasses, WebLogicObjectInputFilter.Scope.WEBLOGIC);
            serialFileClasses = JEP290AggregateHelper.aggregateToPackages(aggregateSerialClasses, WebLogicObjectInputFilter.Scope.WEBLOGIC);

            aggregateGlobalClasses = JEP290AggregateHelper.aggregateClasses(globalClasses, WebLogicObjectInputFilter.Scope.GLOBAL);
            globalFileClasses = JEP290AggregateHelper.aggregateToPackages(aggregateGlobalClasses, WebLogicObjectInputFilter.Scope.GLOBAL);

            if (debugLogger.isDebugEnabled())
                debugLogger.debug("sendJep290FilterLoggedClasses - aggregateSerialClasses: " + aggregateSerialClasses + " aggregateGlobalClasses: " + aggregateGlobalClasses);

            // The file is written when either scope produced a list, so writeFileContent may
            // receive one null list.
            if (serialFileClasses != null || globalFileClasses != null) {
                if (debugLogger.isDebugEnabled())
                    debugLogger.debug("sendJep290FilterLoggedClasses - serialFileClasses: " + serialFileClasses + " globalFileClasses: " + globalFileClasses);

                synchronized (jep290WriteLock) {
                    jep290FilterHelper.writeFileContent(serialFileClasses, globalFileClasses);
                }
            }
        } catch (Exception e) {
            if (debugLogger.isDebugEnabled())
                debugLogger.debug("sendJep290FilterLoggedClasses exception " + e);
        }
    }

    /**
     * This method is Invoked remotely by managed server and returns a non-null value if
     * the checksum value of the file on Admin Server is different from the input value.
     *
     * @throws RemoteException
     */
    public synchronized Properties hasFileChanged(long oldCheckSum) throws RemoteException {
        // Stays null unless the checksums differ and the file exists. Null therefore means "no
        // update" to the caller, and it also covers a missing file or any failure.
        Properties content = null;

        try {

            checkForKernelId();

            String path = WebLogicObjectInputFilter.getPropFileLocation();
            // Example: the caller passes the checksum of its own copy. If the Admin Server's file
            // yields the same value, nothing is loaded; if it differs, the whole file is returned
            // as Properties.
            long newCheckSum = FilterFileHelper.getFileCheckSum(path);
            File propFile = new File(path);

            if (debugLogger.isDebugEnabled())
                debugLogger.debug("hasFileChanged - oldCheckSum: " + oldCheckSum + " newCheckSum: " + newCheckSum);

            if (oldCheckSum != newCheckSum) {
                if (propFile.exists())
                    content = FilterFileHelper.loadProperties(path);

                if (debugLogger.isDebugEnabled())
                    debugLogger.debug("hasFileChanged - content: " + content);

            }
        } catch (Exception e) {
            if (debugLogger.isDebugEnabled())
                debugLogger.debug("hasFileChanged exception " + e);
        }

        return content;
    }

    /**
     * This is just a null method by which we can test the electronic pulse of the
     * JEP290HandlerImpl object.  If this method doesn't throw an exception,
     * the invocation was successful.
     */
    public void ping() throws RemoteException {
    }

    /**
     * Throws SecurityException unless the subject on the current thread is the kernel identity.
     * Both remote entry points call it before touching the file.
     */
    private void checkForKernelId() {
        AuthenticatedSubject currentUser = SecurityServiceManager.getCurrentSubject(kernelId);
        if (!(SecurityServiceManager.isKernelIdentity(currentUser))) {
            String message = "Subject '" + currentUser.toString() + "' is not the kernel identity";
            throw new SecurityException(message);
        }
    }

}
