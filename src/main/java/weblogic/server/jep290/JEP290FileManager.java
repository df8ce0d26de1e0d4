/*
 * Keeps the serialization filter in step with serial-filter property files on disk. initialize
 * picks the poll interval and applies the files already present. It then builds a
 * FileChangeObserverMonitor with one SerialPropDirectoryListener per observed directory and starts
 * it. When initialized is already set, initialize only updates the poll interval. The listeners
 * hand changes to processFiles. processFiles applies additions and changes, then deletions, and
 * then rebuilds the filter wrappers, all under the lock of the static serialPropFiles map.
 */
package weblogic.server.jep290;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.kernel.T3Srvr2Logger;
import weblogic.management.DomainDir;
import weblogic.management.utils.fileobserver.FileChangeListener;
import weblogic.management.utils.fileobserver.FileChangeObserverDirectory;
import weblogic.management.utils.fileobserver.FileChangeObserverMonitor;
import weblogic.management.utils.fileobserver.FileChangeObserverMonitorImpl;
import weblogic.utils.io.oif.WebLogicObjectInputFilter;

/**
 * This class will process the files from the process files. This class is needed
 * inorder to use FileChangeObserverMonitor
 */
public class JEP290FileManager implements SerialPropFileProcessor {
  private static final DebugLogger debugLogger = DebugLogger.getDebugLogger("DebugAllowList");
  /**
   * 60000 ms; used when neither a configured value nor an initialize argument replaces it.
   */
  public static final long DEFAULT_POLL_INTERVAL = 60000; // 60 seconds

  private long pollInterval = DEFAULT_POLL_INTERVAL;

  private FileChangeObserverMonitor fileChangeMonitor;
  /**
   * Built once by getDirectoriesToObserve and reused by both the initial scan and the monitor
   * setup.
   */
  private File[] directoriesToObserve;

  /**
   * Contents of the added or changed serial filter property files, keyed by absolute path.
   */
  private static final Map<String, String> serialPropFiles = Collections.synchronizedMap(new HashMap());

  /**
   * Any name ending this way counts, for example "app-serial.properties" as well as
   * "serial.properties" itself.
   */
  private static final String SERIALPROP_CONFIG_FILENAME_SUFFIX = "serial.properties";

  /**
   * When set, later initialize calls only update the poll interval.
   */
  private AtomicBoolean initialized = new AtomicBoolean(false);

  JEP290FilterHelper jep290FilterHelper = JEP290FilterHelper.getInstance();

  private static final class Factory {
    private static final JEP290FileManager SINGLETON = new JEP290FileManager();
  }

  public static JEP290FileManager getInstance() {
    return Factory.SINGLETON;
  }

  FileChangeObserverMonitor getFileChangeMonitor() {
    return this.fileChangeMonitor;
  }

  Map getSerialPropFiles() {
    return serialPropFiles;
  }

  void clearSerialPropFiles() {
    serialPropFiles.clear();
  }

  public synchronized void initialize(long pollInterval) throws Exception {
    if (! initialized.get()) {
      // use the configured serial filter polling interval, if one is set
      long filePollInterval = WebLogicObjectInputFilter.getSerialFilterPollingInterval();
      // Example: if no interval is configured (0), the argument is used; if 30000 is configured,
      // it wins over any argument.
      this.pollInterval = filePollInterval != 0 ? filePollInterval : pollInterval;

      // Files present at startup are applied before monitoring begins, but their content is not
      // recorded in serialPropFiles.
      findInitialSerialPropFiles();

      try {
        setupFileMonitor();
        if (!fileChangeMonitor.isRunning()) {
          fileChangeMonitor.start();
        }
        initialized.set(true);
      } catch (Throwable ex) {
        if (debugLogger.isDebugEnabled()) {
          debugLogger.debug("Error during initialize for JEP290 file monitor " + ex, ex);
        }
      }
    } else {
      setPollInterval(pollInterval);
    }
  }


  /**
   * Handles a deleted file. Its recorded content is dropped, a matching filter file is reprocessed
   * by its path and logged as deleted, and if it is the main prop file the recorded lists are
   * cleared both here and in JEP290Service.
   */
  private void removeExistingSerialPropFile(File file) throws Exception {
    String path = file.getAbsolutePath();
    if (serialPropFiles.containsKey(path)) {
      serialPropFiles.remove(path);
    }
    if (file.getName().endsWith(SERIALPROP_CONFIG_FILENAME_SUFFIX)) {
      WebLogicObjectInputFilter.processSerialFilterFile(path);
      T3Srvr2Logger.logFilterFileDeleted(path);
    }
    if (file.getName().equals(WebLogicObjectInputFilter.getPropFileFileName())) {
      WebLogicObjectInputFilter.clearRecordedLists();
      JEP290Service.clearLists();
    }

  }

  private void processInitialSerialPropFile(File file) throws Exception {
    String path = file.getAbsolutePath();

    if (file.getName().endsWith(SERIALPROP_CONFIG_FILENAME_SUFFIX)) {
      WebLogicObjectInputFilter.processSerialFilterFile(path);
      T3Srvr2Logger.logFilterFileAdded(path);
    }
  }

  private void createSerialPropFile(File file) throws Exception {
    String path = file.getAbsolutePath();
    // Reads the whole file as UTF-8. A read failure skips only this file; the rest of the batch
    // and the wrapper rebuild still run.
    serialPropFiles.put(path, new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    if (file.getName().endsWith(SERIALPROP_CONFIG_FILENAME_SUFFIX)) {
      WebLogicObjectInputFilter.processSerialFilterFile(path);
      T3Srvr2Logger.logFilterFileAdded(path);
    }
  }


  synchronized private void processDeletedFiles(Collection<File> files) throws Exception {
    for (File file: files) {
      removeExistingSerialPropFile(file);
    }
  }

  public void processFiles(Collection<File> addedFiles,
                    Collection<File> changedFiles,
                    Collection<File> deletedFiles) throws Exception {
    // A batch with no changes returns early and does not rebuild the filter wrappers.
    if (addedFiles.size() == 0 &&
        changedFiles.size() == 0 &&
        deletedFiles.size() == 0) {
      return;
    }
    try {
      // Order: added files, then changed files, then deleted files, then one rebuild of the
      // weblogic and global filter wrappers for the whole batch.
      synchronized (serialPropFiles) {
        processAddedOrModifiedFiles(addedFiles);
        processAddedOrModifiedFiles(changedFiles);
        processDeletedFiles(deletedFiles);
        WebLogicObjectInputFilter.updateWeblogicFilterWrappers();
        WebLogicObjectInputFilter.updateGlobalFilterWrappers();
      }
    } catch (Exception e) {
      if (debugLogger.isDebugEnabled()) {
        debugLogger.debug("Error during processing files for JEP290 " + e, e);
      }
    }

  }

  public void setPollInterval(long pollInterval) {
    // The value is stored even while no monitor exists, so setupFileMonitor can use it later.
    this.pollInterval = pollInterval;
    try {
      FileChangeObserverMonitor fileChangeObserverMonitor = getFileChangeMonitor();
      if (fileChangeObserverMonitor != null) {
        fileChangeObserverMonitor.setPollInterval(pollInterval);
      }
      if (debugLogger.isDebugEnabled()) {
        debugLogger.debug("PollInterval: " + pollInterval);
      }
    } catch (Exception ex) {
      if (debugLogger.isDebugEnabled()) {
        debugLogger.debug("Error during setting poll interval for JEP290  "  + ex, ex);
      }
    }
  }


  /**
   * Builds the list lazily, once; later changes to the configured directories are not picked up.
   */
  File[] getDirectoriesToObserve()  {
    int i = 0;
    if (directoriesToObserve == null) {
      String path = WebLogicObjectInputFilter.getSerialFilterPropDirs();
      if (path != null) {
        // Example: "/a:/b" gives /a and /b, followed by the config security directory and the
        // ship-home JEP290 directory, for four entries.
        String[] paths = path.split("[:]");
        directoriesToObserve = new File[paths.length + 2];
        for (String pathval : paths) {
          directoriesToObserve[i++] = new File(pathval);
        }
        directoriesToObserve[i++] = new File(DomainDir.getConfigSecurityDir());
        directoriesToObserve[i++] = new File(ShipHomeHelper.getShipHomeJep290Directory());
      } else {
        directoriesToObserve = new File[2];
        directoriesToObserve[i++] = new File(DomainDir.getConfigSecurityDir());
        directoriesToObserve[i++] = new File(ShipHomeHelper.getShipHomeJep290Directory());
      }
    }
    return directoriesToObserve;
  }


  private void findInitialSerialPropFiles() throws Exception {
    // Process the filter files already present in every observed directory,
    // including the ship home directory.
    for (File dir: getDirectoriesToObserve()) {
      if (dir != null) {
        File[] files = dir.listFiles(new SerialPropFileFilter());
        if (files != null) {
          for (File oneFile : files) {
            processInitialSerialPropFile(oneFile);
          }
        }
      }
    }
  }

  private void setupFileMonitor() {
    // The monitor is built with the interval and setPollInterval then applies the same value
    // again, which also logs it in debug mode.
    fileChangeMonitor = new FileChangeObserverMonitorImpl(pollInterval);
    setPollInterval(pollInterval);

    for (File dir: getDirectoriesToObserve()) {
      if (dir != null) {
        // Every directory gets its own listener, and each listener calls back into this same
        // manager.
        SerialPropDirectoryListener fileListener = new SerialPropDirectoryListener(this);
        FileChangeObserverDirectory observer = new FileChangeObserverDirectory(dir,
                new SerialPropFileFilter(),
                new FileChangeListener[]{fileListener});
        fileChangeMonitor.addFileChangeObserver(observer);
      }
    }
    if (debugLogger.isDebugEnabled()) {
      debugLogger.debug("Watching " + Arrays.toString(directoriesToObserve));
    }
  }

  /**
   * Runs while processFiles already holds the serialPropFiles lock, so the locks are taken in the
   * order map first, then this manager.
   */
  synchronized private void processAddedOrModifiedFiles(Collection<File> files) throws Exception {
    for (File file : files)  {
      try {
        createSerialPropFile(file);
      } catch (Exception e) {
        if (debugLogger.isDebugEnabled()) {
          debugLogger.debug("Error during processing file for JEP290 " + file + " " + e, e);
        }
      }
    }
  }
}
