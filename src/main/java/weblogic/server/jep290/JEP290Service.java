/*
 * Starts at run level 10, after the naming and security services, and wires up the server's
 * deserialization allowlist support. start registers configuration listeners, seeds the
 * deserialization time limit, and sets up the broadcaster client that talks to the Admin Server.
 * It then starts the filter file manager, installs the filter's permission and logging hooks, and
 * either begins allowlist recording or turns it off. While recording, a timer task periodically
 * gathers the classes the filter recorded, aggregates them and broadcasts only entries not sent
 * before. On managed servers the same task also pulls the Admin Server's filter file when its
 * checksum differs from the local copy. All recording state lives in static fields shared by the
 * task, start and stop.
 */
package weblogic.server.jep290;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;
import javax.inject.Named;

import org.glassfish.hk2.runlevel.RunLevel;
import org.jvnet.hk2.annotations.Service;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.kernel.Kernel;
import weblogic.kernel.T3Srvr2Logger;
import weblogic.management.configuration.AllowListMBean;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.KernelMBean;
import weblogic.management.configuration.NetworkAccessPointMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.management.provider.RuntimeAccess;
import weblogic.protocol.ConnectMonitorFactory;
import weblogic.rmi.extensions.ConnectEvent;
import weblogic.rmi.extensions.ConnectListener;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.server.AbstractServerService;
import weblogic.server.ServerService;
import weblogic.server.ServiceFailureException;
import weblogic.utils.io.oif.FilterFileHelper;
import weblogic.utils.io.oif.MessageLogger;
import weblogic.utils.io.oif.PermissionChecker;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

@Service
@Named
@RunLevel(10)

/**
 * This service is used for JEP290 code.
 * This service will be started for both AdminServer and ManagedServers.
 *
 * Both AdminServer and managedServers will:
 *    Intercept allowlist property changes.
 *    Watch for changes to the .serialFilter file.
 *    Record classes when allowlist recording is enabled at the domain level.
 *
 * ManagedServers will:
 *    Write property dynamically when file changes on AdminServer.
 *
 */
public final class JEP290Service extends AbstractServerService {
    /**
     * Injected only so HK2 starts this service after the naming service; the field is never read
     * here.
     */
    @Inject
    @Named("NamingService")
    private ServerService dependencyOnNamingService;

    /**
     * Same ordering dependency, on the security service.
     */
    @Inject
    @Named("SecurityService")
    private ServerService dependencyOnSecurityService;

    private static final AuthenticatedSubject kernelId = AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
    private static String serverName = null;
    private static JEP290BroadcasterClient client = null;
    /**
     * Default period in milliseconds between recording passes; start replaces it when the filter
     * supplies a non-zero interval.
     */
    private static int SENDER_DATA_INTERVAL = 10*1000; //ms
    private static int recordedSenderInterval = SENDER_DATA_INTERVAL; //10000ms
    /**
     * Every recorded class name seen so far, per scope. processRecordedClasses appends to these
     * each pass, and only clearLists empties them.
     */
    private static ArrayList<String> serialClasses = new ArrayList<String>();
    private static ArrayList<String> globalClasses = new ArrayList<String>();
    /**
     * Aggregated entries already broadcast, per scope; getNewList checks them so each entry goes
     * out once.
     */
    private static ArrayList<String> serialSentClasses = new ArrayList<String>();
    private static ArrayList<String> globalSentClasses = new ArrayList<String>();
    /**
     * Daemon timer, so its thread does not keep the JVM alive.
     */
    private static Timer timer = new Timer(true);
    /**
     * Non-null only while a recording task is scheduled; startRecordedClassesTimerThread and
     * cancelRecordedTimerThread keep at most one.
     */
    private static TimerTask recordingTimerTask = null;
    private static Object jep290WriteLock = new Object();
    private static JEP290FilterHelper jep290FilterHelper = JEP290FilterHelper.getInstance();
    /**
     * Set in start. It decides whether each pass pulls the file from the Admin Server and whether
     * stop runs a final pass.
     */
    private static boolean adminServer = false;
    /**
     * Checksum of the local filter file, taken in the latest pass on a managed server.
     */
    private static long checkSum = 0;

    private static final DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");
    private static final DebugLogger MTLDebugLogger = DebugLogger.getDebugLogger("DebugDeserializationTimeLimit");

    private JEP290FileManager jep290FileManager = JEP290FileManager.getInstance();

    /**
     * This method creates a permissionChecker which will check whether
     * the caller has the correct kernel identity permissions or not.
     */
    private void setPermissionChecker() {
        // Installed into the filter so that whatever operations the filter guards with this
        // checker call checkKernelPermission.
        PermissionChecker permissionCheckerImpl = new PermissionChecker() {
            public void check() {
                SecurityServiceManager.checkKernelPermission();
            }
        };

        WebLogicObjectInputFilter.setFilterPermissionChecks(permissionCheckerImpl);
    }

    private void setMessageLoggerImpl() {
        // Routes the filter's denial and deserialization-time-exceeded messages to the server log.
        MessageLogger messageLoggerImpl = new MessageLogger() {
            public void logDeniedMessage(String message) {
                T3Srvr2Logger.logFilterDenied(message);
            }

            public void logFilterDeserializationTimeExceeded() {
                T3Srvr2Logger.logFilterDeserializationTimeExceeded();
            }
        };

        WebLogicObjectInputFilter.setMessageLogger(messageLoggerImpl);
    }

    /**
     * Invoked from WLS Builtin framework during Server startup.
     */
    public synchronized void start() throws ServiceFailureException {

            if (debugLogger.isDebugEnabled())
                debugLogger.debug("JEP290 Service start called.");

           /*
            * Initialize the recordedSenderInterval, this is used only when allow list recording is enabled
            */
            int recordedSenderDataInterval = WebLogicObjectInputFilter.getSerialRecordingSenderInterval();
            // Example: an interval of 0 keeps 10000 ms, while 5000 makes passes run every 5000 ms.
            // This is read before startRecordedClassesTimerThread, so the timer uses it.
            recordedSenderInterval = (recordedSenderDataInterval != 0) ? recordedSenderDataInterval : recordedSenderInterval;

            /* add serial allow list listener */
            RuntimeAccess config = ManagementService.getRuntimeAccess(kernelId);
            DomainMBean domainBean = config.getDomain();
            AllowListMBean allowListMBean = domainBean.getAllowList();
            // One listener goes on the domain AllowList bean, one on this server's bean for NAP
            // list changes, and one on each existing NAP below. This way changes made after
            // startup still reach the filter.
            allowListMBean.addBeanUpdateListener(new JEP290BeanUpdateListener());

            /* add NAP allow list listener */
            ServerMBean serverMBean = config.getServer();
            serverMBean.addBeanUpdateListener(new JEP290NAPBeanUpdateListener());

            KernelMBean kernel = Kernel.getConfig();
            // Seeded once here from the kernel configuration; a separate listener is then attached
            // to the kernel bean.
            WebLogicObjectInputFilter.setRMIDeserializationMaxTimeLimit(kernel.getRMIDeserializationMaxTimeLimit());
            if (MTLDebugLogger.isDebugEnabled()) {
                MTLDebugLogger.debug("RMIDeserializationMaxTimeLimit init to:" + kernel.getRMIDeserializationMaxTimeLimit());
            }
            kernel.addBeanUpdateListener(new KernelMBeanRMIDeserialMTLUpdateListener());

            /* check the nap */
            NetworkAccessPointMBean []networkAccessPointMBean = serverMBean.getNetworkAccessPoints();
            for (int j=0;j<networkAccessPointMBean.length;j++){
                networkAccessPointMBean[j].addBeanUpdateListener(new JEP290NAPBeanUpdateListener());
            }

            // Must be set before recording starts, because the first timer pass runs immediately
            // and reads it.
            adminServer = config.isAdminServer();
            serverName = config.getServerName();

            if (debugLogger.isDebugEnabled())
                debugLogger.debug("ServerName is " + serverName + " AdminServer " + adminServer);

            /*
              Initialize the broadcaster client's handler.
             */
            try {
                client = JEP290BroadcasterClient.getInstance();
                // A failure here aborts startup with ServiceFailureException; recording passes and
                // stop rely on client.
                client.initJEP290Handler(false);

                /*
                 Whenever a connection to the Admin server is reported by the Connect Monitor,
                 re-initialize the broadcaster client's handler.
                 */
                ConnectMonitorFactory.getConnectMonitor().addConnectListener(new ConnectListener() {
                    public void onConnect(ConnectEvent event) {
                        // Connections to any server other than the Admin Server are ignored; a
                        // connection to it re-initializes the handler with true.
                        if (!event.getServerName().equals(ManagementService.getRuntimeAccess(kernelId).getAdminServerName())) {
                            return;
                        }

                        if (client == null)
                            return;

                        client.initJEP290Handler(true);
                    }
                });
            } catch (Exception e) {
                throw new ServiceFailureException(e.toString(), e);
            }

            /*
              Initialize the file manager with the configured polling interval and install
              the permission checker and message logger.
             */
            try {
                // The polling interval comes from the domain AllowList bean, and the two hooks are
                // installed right after it. Any failure aborts startup.
                long pollInterval = allowListMBean.getSerialPropFilePollingInterval();
                jep290FileManager.initialize(pollInterval);
                setPermissionChecker();
                setMessageLoggerImpl();
            } catch (Exception ex) {
                throw new ServiceFailureException(ex.toString(), ex);
            }

            /*
              If allowlist recording is enabled, turn on the WeblogicObjectInputFilter.serialRecordingEnabled and
              then spawn the thread for recording classes loaded in allow list properties.
             */
            try {
                if (allowListMBean.isAllowListRecordingEnabled()) {
                    // While recording, the violation action is forced to ignore instead of the
                    // configured one, and exclusions are set for both scopes. The aggregate lists
                    // are also seeded from entries already in the filter file before the first
                    // pass.
                    WebLogicObjectInputFilter.setAllowListRecordingEnabled(true);
                    WebLogicObjectInputFilter.setAllowListViolationAction("ignore");
                    JEP290AggregateHelper.setExcludePackages(WebLogicObjectInputFilter.Scope.WEBLOGIC);
                    JEP290AggregateHelper.setExcludePackages(WebLogicObjectInputFilter.Scope.GLOBAL);
                    initializeRecordedClasses();

                    if (debugLogger.isDebugEnabled())
                        debugLogger.debug("RecordingTimerTask scheduled.");

                    startRecordedClassesTimerThread();

                    if (debugLogger.isDebugEnabled())
                        debugLogger.debug("RecordingTimerTask completed.");
                } else {
                    // With recording off, the configured action applies and any task still
                    // scheduled is cancelled.
                    WebLogicObjectInputFilter.setAllowListRecordingEnabled(false);
                    WebLogicObjectInputFilter.setAllowListViolationAction(allowListMBean.getAllowListViolationAction());
                    cancelRecordedTimerThread();
                }
            } catch (Exception e) {
                throw new ServiceFailureException(e.toString(), e);
            }

            if (debugLogger.isDebugEnabled())
                debugLogger.debug("JEP290 Service Started Successfully.");
    }

    /**
     * Invoked from WLS Builtin framework during Server shutdown.
     *
     * If we are admin server, the recorded classes are processed one last time.
     *
     */
    public synchronized void stop() throws ServiceFailureException {
        try {
            // Only the Admin Server runs one last pass, synchronously on the stopping thread, so
            // classes recorded since the previous pass are processed; managed servers do nothing.
            // Errors are only logged, so shutdown continues.
            if (adminServer) {
                RecordingTimerTask rt = new RecordingTimerTask();
                rt.run();
            }
        } catch (Exception e) {
            if (debugLogger.isDebugEnabled())
                debugLogger.debug("Exception during stop " + e);
        }
    }

    /**
     * The null check means repeated calls schedule only one task. Delay 0 runs the first pass at
     * once, then every recordedSenderInterval ms, and the class-level lock orders this with
     * cancelRecordedTimerThread.
     */
    static synchronized void startRecordedClassesTimerThread() {

        if (recordingTimerTask == null) {
            recordingTimerTask = new RecordingTimerTask();
            timer.schedule(recordingTimerTask, 0, recordedSenderInterval);
        }

    }

    static synchronized void cancelRecordedTimerThread() {
        if (recordingTimerTask != null) {
            if (debugLogger.isDebugEnabled())
                debugLogger.debug("RecordingTimerTask is cancelled.");
            recordingTimerTask.cancel();
        }

        // Cleared because a cancelled TimerTask cannot be scheduled again; the next start creates
        // a new one.
        recordingTimerTask = null;
    }

    private static class RecordingTimerTask extends TimerTask {
        public void processRecordedClasses() throws Exception {
            List<String> serialFileClasses = null;
            List<String> globalFileClasses = null;
            List<String> sSendClasses = null;
            List<String> gSendClasses = null;

            // The handler is re-initialized at the start of every pass.
            client.initJEP290Handler(true);

            if (debugLogger.isDebugEnabled())
                debugLogger.debug("RecordingTimerTask every  "+ recordedSenderInterval +" ms.");

            /*
              Get the values of the recorded classes
             */
            if (debugLogger.isDebugEnabled())
                debugLogger.debug("RecordingTimerTask Recorded classes - serialRecordedClasses: " + WebLogicObjectInputFilter.getSerialListRecordedClasses() + " globalRecordedClasses: " + WebLogicObjectInputFilter.getGlobalListRecordedClasses());

            /*
              Add any new items to the storage arrays for global and serial.
             */
            serialClasses.addAll(WebLogicObjectInputFilter.getSerialListRecordedClasses());
            // Recorded names are appended to the cumulative lists, so each aggregation below sees
            // everything recorded since the last clearLists.
            globalClasses.addAll(WebLogicObjectInputFilter.getGlobalListRecordedClasses());

            /*
              Aggregate the recorded classes.
             */
            if(serialClasses != null && serialClasses.size() > 0)
                serialFileClasses = JEP290AggregateHelper.aggregateClasses(serialClasses, WebLogicObjectInputFilter.Scope.WEBLOGIC);
            // An empty scope leaves its result null, and the null and size checks below skip it.
            if(globalClasses != null && globalClasses.size() > 0)
                globalFileClasses = JEP290AggregateHelper.aggregateClasses(globalClasses, WebLogicObjectInputFilter.Scope.GLOBAL);

            if (debugLogger.isDebugEnabled())
                debugLogger.debug("RecordingTimerTask - serialFileClasses: " + serialFileClasses + " globalFileClasses: " + globalFileClasses);

            // Only aggregated entries not broadcast before survive. Example: if the sent list
            // holds a.* and the aggregate is a.*, b.C, only b.C is sent.
            if (serialFileClasses != null && serialFileClasses.size() > 0)
                sSendClasses = getNewList(serialFileClasses, WebLogicObjectInputFilter.Scope.WEBLOGIC);
            if (globalFileClasses != null && globalFileClasses.size() > 0)
                gSendClasses = getNewList(globalFileClasses, WebLogicObjectInputFilter.Scope.GLOBAL);

            // A broadcast happens when either scope has new entries; the other argument may be
            // null or empty.
            if (((sSendClasses != null && sSendClasses.size() > 0) ||
                (gSendClasses != null && gSendClasses.size() > 0))) {

                if (debugLogger.isDebugEnabled())
                    debugLogger.debug("RecordingTimerTask Broadcasting - newSerialList: " + sSendClasses + " newGlobalList: " + gSendClasses);
                /*
                  Broadcast the new classes through the client
                 */
                client.broadcast(sSendClasses, gSendClasses);
            }

            /*
              If we're not the admin server, then get the new properties content if
              the checksum value has changed.
             */
            if (!adminServer) {
                // Managed servers send their local checksum. A non-null reply is the Admin
                // Server's file content, written under the lock so it does not interleave with
                // other writes made through this class.
                checkSum = FilterFileHelper.getFileCheckSum(WebLogicObjectInputFilter.getPropFileLocation());
                Properties props = client.fileChanged(checkSum);
                if (props != null) {
                    if (debugLogger.isDebugEnabled())
                        debugLogger.debug("RecordingTimerTask - Writing file props: " + props);

                    synchronized (jep290WriteLock) {
                        jep290FilterHelper.writeFileContent(props);
                    }
                }
            }
        }

        /**
         * Exceptions are caught here because an uncaught exception in a TimerTask ends the Timer
         * thread, which stops all later passes.
         */
        public void run() {
            try {
                // One pass at a time, so the final pass run by stop never overlaps a timer pass.
                synchronized (RecordingTimerTask.class) {
                    processRecordedClasses();
                }
            } catch (Exception e) {
                if (debugLogger.isDebugEnabled())
                    debugLogger.debug("RecordingTimerTask Exception during  processRecordedClasses " + e);
            }
        }
    }

    /*
      Get a list of classes that have not been sent yet and mark them as sent.
     */
    private static List<String> getNewList(List<String> classes, WebLogicObjectInputFilter.Scope scope) {
        // Each new entry is added to the scope's sent list as it is returned, so a duplicate
        // within classes is returned only once. A scope other than WEBLOGIC or GLOBAL yields an
        // empty list.
        ArrayList<String> newClasses = new ArrayList<String>();

        for (String clazz : classes) {
            if (scope == WebLogicObjectInputFilter.Scope.WEBLOGIC) {
                if (!serialSentClasses.contains(clazz)) {
                    serialSentClasses.add(clazz);
                    newClasses.add(clazz);
                }
            } else if (scope == WebLogicObjectInputFilter.Scope.GLOBAL) {
                if (!globalSentClasses.contains(clazz)) {
                    globalSentClasses.add(clazz);
                    newClasses.add(clazz);
                }
            }
        }
        return newClasses;
    }

    /*
      Helper method to populate lists from content in existent property file.
     */
    private void initializeRecordedClasses() {
        List<String> serialList = null;
        List<String> globalList = null;

        try {
            String fileLocation = WebLogicObjectInputFilter.getPropFileLocation();
            // Runs only when the filter file exists. An absent property leaves that scope's
            // aggregate list unchanged, and any error is only logged, so start continues.
            if (FilterFileHelper.checkSerialPropFileExists(fileLocation)) {
                Properties props = FilterFileHelper.loadProperties(fileLocation);
                String serialFilter = props.getProperty(WebLogicObjectInputFilter.getSerialFilterProperty());
                String globalFilter = props.getProperty(WebLogicObjectInputFilter.getSerialGlobalFilterProperty());

                if (serialFilter != null) {
                    serialList = JEP290AggregateHelper.getLoggingListFromString(serialFilter);
                }

                if (globalFilter != null) {
                    globalList = JEP290AggregateHelper.getLoggingListFromString(globalFilter);
                }

                if (serialList != null) {
                    JEP290AggregateHelper.setAggregateSerialClasses(serialList);
                }

                if (globalList != null) {
                    JEP290AggregateHelper.setAggregateGlobalClasses(globalList);
                }
            }
        } catch (Exception e) {
            if (debugLogger.isDebugEnabled())
                debugLogger.debug("RecordingTimerTask - Exception during run : " + e);
        }
    }

    /*
      Helper method clears the recorded classes lists and the sent classes lists
     */
    public static void clearLists() {
        // Clearing the sent lists as well makes getNewList treat every later aggregated entry as
        // new again.
        serialClasses.clear();
        globalClasses.clear();
        serialSentClasses.clear();
        globalSentClasses.clear();
    }
}
