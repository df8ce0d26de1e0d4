/*
 * Stand-in for the host server's polling file change monitor: a daemon thread polls every observed
 * folder, then sleeps for the poll interval (ms). A listener's failure is printed and polling goes
 * on.
 */
package weblogic.management.utils.fileobserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileChangeObserverMonitorImpl implements FileChangeObserverMonitor {
    private final List<FileChangeObserverDirectory> observers = new CopyOnWriteArrayList<FileChangeObserverDirectory>();
    private volatile long pollInterval;
    private volatile boolean running;

    public FileChangeObserverMonitorImpl(long pollInterval) {
        this.pollInterval = pollInterval;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        Thread thread = new Thread(this::pollLoop, "FileChangeObserverMonitor");
        thread.setDaemon(true);
        thread.start();
    }

    public void setPollInterval(long pollInterval) {
        this.pollInterval = pollInterval;
    }

    public void addFileChangeObserver(FileChangeObserverDirectory observer) {
        observers.add(observer);
    }

    private void pollLoop() {
        while (true) {
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                running = false;
                return;
            }
            for (FileChangeObserverDirectory observer : observers) {
                try {
                    observer.poll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
