/*
 * Stand-in for the host server's file change monitor: polls its observed folders every interval.
 */
package weblogic.management.utils.fileobserver;

public interface FileChangeObserverMonitor {
    boolean isRunning();

    void start();

    void setPollInterval(long pollInterval);

    void addFileChangeObserver(FileChangeObserverDirectory observer);
}
