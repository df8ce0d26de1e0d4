/*
 * Buffers the class lists logged by the serialization filter on this server, sends them to the
 * JEP290Handler on the Admin Server, and asks that handler about filter-file changes.
 * initJEP290Handler schedules a lookup on a work manager. On the admin server the lookup takes the
 * local JEP290HandlerImpl; elsewhere it does a JNDI lookup at the administration URL. A successful
 * lookup calls flush, which hands the pending buffer to an asynchronous send. broadcast and flush
 * share jep290Buffer under jep290BufferLock and swap in a fresh list, so each send owns its list
 * and runs outside the lock. Remote calls run as the kernel identity through
 * executePrivilegedAction.
 */
package weblogic.server.jep290;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

import org.jvnet.hk2.annotations.Service;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.jndi.Environment;
import weblogic.management.ManagementRuntimeException;
import weblogic.management.configuration.AllowListMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.provider.ManagementService;
import weblogic.protocol.URLManagerService;
import weblogic.rmi.extensions.RemoteRuntimeException;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.SecurityServiceManager;
import weblogic.security.subject.SubjectManager;
import weblogic.server.GlobalServiceLocator;
import weblogic.utils.LocatorUtilities;
import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

/**
 * Client side logic to broadcast logged JEP290 classes to the Admin Server. Handles buffering and the lookup of
 * weblogic.jep290.JEP290Handler in the JNDI tree.
 *
 */

@Service
public class JEP290BroadcasterClient implements JEP290BroadcasterClientService {

  /**
   * Each broadcast adds two entries, the serial list and then the global list, so one call already
   * reaches this size and fills the buffer.
   */
  private static final int MAX_BUFFER_SIZE = 2;
  /**
   * Holder class: the JVM initializes it on the first getInstance call, which is when the
   * singleton is fetched from the service locator.
   */
  private static final class JEP290BroadcasterClientInitializer {
    private static final JEP290BroadcasterClient singleton = LocatorUtilities.getService(JEP290BroadcasterClient.class);
  }

  /**
   * Kernel identity, used both to reach the runtime MBeans and as the run-as subject for remote
   * calls.
   */
  private static final AuthenticatedSubject KERNEL_ID = AccessController.doPrivileged(SubjectManager.getKernelIdentityAction());

  private static DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");
  private static final int MIN_RETRY_COUNT = 1;
  private static final int MAX_RETRY_COUNT = 10;
  /**
   * 5000 ms pause after each failed lookup attempt.
   */
  private static final long RETRY_SLEEP_INTERVAL = 5 * 1000L;

  /**
   * Alternates serial and global class lists. It is replaced, never cleared, when handed to a
   * send, so the scheduled task keeps sole use of the old list.
   */
  private ArrayList jep290Buffer;
  /**
   * Stays null until a lookup succeeds, and is set back to null when a ping or a repeated remote
   * call fails; broadcast uses null to mean "keep buffering".
   */
  private JEP290Handler jep290Handler = null;
  private AllowListMBean jep290Config;
  boolean closed = false;

  private WorkManager workManager;
  /**
   * Guards jep290Buffer and closed for both broadcast and flush.
   */
  private Object jep290BufferLock = new Object(); // Lock for broadcaster and flushing


  /**
   * @deprecated Returns the singleton service instance
   */
  @Deprecated
  public static JEP290BroadcasterClient getInstance() {
    return JEP290BroadcasterClientInitializer.singleton;
  }

  private JEP290BroadcasterClient() {
    // Takes the domain through the kernel identity, so building this service needs the runtime
    // management service to be available.
    DomainMBean localDomain = ManagementService.getRuntimeAccess(KERNEL_ID).getDomain();
    jep290Config = localDomain.getAllowList();
    jep290Buffer = new ArrayList(MAX_BUFFER_SIZE);
    workManager =  WorkManagerFactory.getInstance().findOrCreate("weblogic.jep290.JEP290BroadcasterClient", MIN_RETRY_COUNT, -1);
  }

  /**
   * Initializes JEP290Handler reference on MS, refreshes reference to JEP290Handler from JNDI
   */
  public void initJEP290Handler(boolean pingAdmin) {
    // The lookup may sleep between retries, so it runs on the work manager and the caller returns
    // at once.
    workManager.schedule(new Runnable() {public void run() {initJEP290HandlerAsync(pingAdmin);}});
  }

  public JEP290Handler getJEP290Handler() {
    return jep290Handler;
  }

  private static URLManagerService getURLManagerService() {
    return GlobalServiceLocator.getServiceLocator().getService(URLManagerService.class, new Annotation[0]);
  }

  /**
   * Synchronized, so overlapping initialization requests run one after another and never race on
   * jep290Handler.
   */
  private synchronized void initJEP290HandlerAsync(boolean pingAdmin) {
    int retryCount = MIN_RETRY_COUNT;

    // Example: pingAdmin=false makes 1 attempt; pingAdmin=true makes up to 10, with up to 10 ×
    // 5000 ms = 50 s of sleeping.
    if(pingAdmin){
      retryCount = MAX_RETRY_COUNT;
    }
    // An existing handler is reused only when pingAdmin is set and the ping succeeds; without
    // pingAdmin a fresh lookup always replaces it.
    if (jep290Handler != null && pingAdmin) {
      try {
        jep290Handler.ping(); // check if the remote object's alive
        if (debugLogger.isDebugEnabled()) {
          debugLogger.debug("Ping worked, no need to lookup again");
        }
        return;
      } catch (RemoteException e) {
        if (debugLogger.isDebugEnabled()) {
          debugLogger.debug("Remote reference is bad");
        }
        jep290Handler = null; // The remote reference is bad
      }
    }
    Exception ctxLookupException = null;
    if (debugLogger.isDebugEnabled()) {
      debugLogger.debug("Entering loop with retryCount=" + retryCount);
    }
    for (int i = 0; i < retryCount; i++) {
      Context ctx = null;
      try {
        // The admin server never goes through JNDI to reach itself; it uses the local handler
        // instance directly.
        if (ManagementService.getRuntimeAccess(KERNEL_ID).isAdminServer()) {
          jep290Handler = JEP290HandlerImpl.getInstance();
        } else {
          Environment env = new Environment();
          // The provider URL points at the admin server's administration URL, so the lookup
          // reaches the handler bound on the admin server.
          env.setProviderUrl(getURLManagerService().
                  findAdministrationURL(ManagementService.getRuntimeAccess(KERNEL_ID).getAdminServerName()));

          ctx = env.getInitialContext();
          jep290Handler = (JEP290Handler) ctx.lookup(JEP290Handler.JNDI_NAME);
        }
        if (debugLogger.isDebugEnabled()) {
          debugLogger.debug("logJEP290HandlerInitialized");
        }

        // The first success ends the loop; ctxLookupException keeps only the last failure.
        break;
      } catch (Exception e) {
        ctxLookupException = e;
        if (debugLogger.isDebugEnabled()) {
          debugLogger.debug("Got exception while ctx lookup, retryCount=" + i + e);
        }
        try {
          // The sleep also happens after the final failed attempt. An interrupt only cuts the wait
          // short and is then logged.
          Thread.sleep(RETRY_SLEEP_INTERVAL); // Wait and retry
        } catch (InterruptedException ie) {
          if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("Got exception while sleeping" + ie);
          }
        }
      } finally {
        // The context is closed after every attempt, whether the lookup succeeded or failed.
        if (ctx != null) try {
          ctx.close();
        } catch (NamingException e) {/* ignore */}
      }
    }
    if (jep290Handler == null) {
      if (debugLogger.isDebugEnabled()) {
        debugLogger.debug("logCannotGetJEP290Handler");
      }
    } else {
      // Sends whatever broadcast kept while no handler existed.
      flush();
    }
  }

  /**
   * Sends JEP290 filter logged classes serialClasses and globalClasses to Admin Server. Adds arguments to a buffer and,
   * once the buffer is full and a handler is available, schedules an asynchronous send of the buffered entries.
   */
  public void broadcast(final List serialClasses, final List globalClasses) {
    ArrayList flushBuffer = null;
    synchronized(jep290BufferLock) { // Wait until flush is complete
      if (closed) return;
      jep290Buffer.add(serialClasses);
      jep290Buffer.add(globalClasses);

      // Reached on every call, because each call adds two entries.
      if (jep290Buffer.size() >= MAX_BUFFER_SIZE) {
        if (jep290Handler != null) {
          flushBuffer = jep290Buffer;
          jep290Buffer = new ArrayList(MAX_BUFFER_SIZE);
        }
        else {
          // With no handler the buffer only keeps the newest pair. Example: the second call leaves
          // size 4, so two removals leave the latest serial and global lists.
          while (jep290Buffer.size() > MAX_BUFFER_SIZE) {
            jep290Buffer.remove(0);// Remove oldest entry
          }
        }
      }
    }

    // Scheduled after the lock is released, so a slow send never blocks other broadcasts.
    if (null != flushBuffer) {
      scheduleFilterClassesBroadcast(flushBuffer);
    }
  }

  /**
   * Sends request to the server to check if the file has changed
   * @param checkSum Checksum of the current file in the server
   * @return content returned by the server, or null if none was received
   */
  public Properties fileChanged(long checkSum) {
    // The handler is read once, so a concurrent reset to null cannot hit this call midway. With no
    // handler the method returns null.
    final JEP290Handler localJEP290Handler = jep290Handler;
    Properties content = null;
    try {
      if (localJEP290Handler != null) {
        content = (Properties) executeFileChanged(localJEP290Handler, checkSum);
      }
    } catch (RemoteException ex) {
      try {
        // retry
        if (localJEP290Handler != null) {
          content = (Properties) executeFileChanged(localJEP290Handler, checkSum);
        }
      }
      catch (RemoteException e) {
        // Dropping the handler makes later sends and queries skip remote work until
        // initJEP290Handler finds a new one.
        jep290Handler = null;
        if (debugLogger.isDebugEnabled()) {
          debugLogger.debug("Failed to send messages to the domain: " + ex);
        }
      }
    }
    if (debugLogger.isDebugEnabled()) {
      debugLogger.debug("fileChanged.checkSum: " + checkSum + " fileChanged.content: " + content);
    }
    return content;
  }

  /**
   * Flushes data in JEP290 buffer
   */
  public void flush() {
    ArrayList flushBuffer = null;
    synchronized(jep290BufferLock) { // Clear filter config queue
      int size = jep290Buffer.size();
      // An empty buffer schedules no task.
      if (size == 0) return;
      flushBuffer = jep290Buffer;
      // The fresh list lets broadcast keep appending while the old list is being sent.
      jep290Buffer = new ArrayList(MAX_BUFFER_SIZE);
    }
    scheduleFilterClassesBroadcast(flushBuffer);
  }

  private void scheduleFilterClassesBroadcast(final ArrayList flushBuffer) {
    workManager.schedule(new Runnable() {
      public void run() {
        // The handler is read when the task runs, not when it was scheduled, so it uses whichever
        // handler is current at that time.
        final JEP290Handler localJEP290Handler = jep290Handler;

       try {
          if (localJEP290Handler != null) {
            executeSendClasses(localJEP290Handler, flushBuffer);
          }
        } catch (RemoteException ex) {
          try {
            if (localJEP290Handler != null) { // retry
              executeSendClasses(localJEP290Handler, flushBuffer);
            }
          } catch (RemoteException e) {
            jep290Handler = null;

            if (debugLogger.isDebugEnabled()) {
              debugLogger.debug("Failed to send messages to the domain: " + ex);
            }
          }
        }
      }
    });
  }
  private Object executeFileChanged(final JEP290Handler localJEP290Handler, final long cSum) throws RemoteException {
    return executePrivilegedAction(
            new PrivilegedExceptionAction<Object>() {
              public Object run() throws RemoteException {
                return localJEP290Handler.hasFileChanged(cSum);
              }
            }, false);
  }
  private void executeSendClasses(final JEP290Handler localJEP290Handler, final ArrayList flushBuffer) throws RemoteException {
    executePrivilegedAction(
            new PrivilegedExceptionAction<Object>() {
              public Object run() throws RemoteException {
                localJEP290Handler.sendJep290FilterLoggedClasses(flushBuffer);
                return null;
              }
            }, false);
  }
  /**
   * Runs the action as KERNEL_ID. With handleExceptions false, which is the only value passed
   * here, a RemoteException from the action is thrown on, so the caller can retry and drop the
   * handler; other exceptions caught in this method are absorbed and the method returns null.
   */
  private Object executePrivilegedAction(PrivilegedExceptionAction<Object> action, boolean handleExceptions) throws RemoteException {
    // If handleExceptions is true, any expected exceptions sending requests to the server are detected,
    // and ignored when they indicate that the server has shutdown.
    Throwable thrNested = null;

    try {
      return SecurityServiceManager.runAs(KERNEL_ID, KERNEL_ID, action);
    }
    catch(RuntimeException re) {
      if (handleExceptions) {
        if (re instanceof ManagementRuntimeException) {
          thrNested = ((ManagementRuntimeException)re).getCause();
        }
        else if (re instanceof RemoteRuntimeException) {
          thrNested = ((RemoteRuntimeException)re).getNested();
        }
        else if (re instanceof RuntimeException) {
          throw new AssertionError(re);
        }
      }
    }
    catch (PrivilegedActionException pae) {
      if (handleExceptions) {
        Throwable thr = pae.getCause();
        if (thr instanceof RemoteException) {
          thrNested = ((RemoteException)thr).getCause();
        }
      } else if (pae.getCause() instanceof RemoteException) {
        throw (RemoteException) pae.getCause();
      }
    }

    // Only causes that isNestedDueToShutdown accepts (IOException) are dropped quietly; any other
    // cause becomes an AssertionError.
    if ((null != thrNested) && (! isNestedDueToShutdown(thrNested))) {
      throw new AssertionError(thrNested);
    }
    return null;
  }

  private static boolean isNestedDueToShutdown(Throwable nested) {
    // If there's an unexpected failure, it will be wrapped in an AssertionError unless it's an IOException.
    // This indicates circumstances where the application goes down
    if (nested instanceof IOException) {
      return true;
    }
    return false;
  }
}
