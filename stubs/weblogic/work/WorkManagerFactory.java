/*
 * Stand-in for the host server's work manager registry: one work manager per name, whose pool
 * keeps at least the minimum number of threads and grows without bound when the maximum is -1.
 */
package weblogic.work;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WorkManagerFactory {
    private static final WorkManagerFactory INSTANCE = new WorkManagerFactory();
    private final Map<String, WorkManager> workManagers = new ConcurrentHashMap<String, WorkManager>();

    public static WorkManagerFactory getInstance() {
        return INSTANCE;
    }

    public WorkManager findOrCreate(String name, int minThreads, int maxThreads) {
        return workManagers.computeIfAbsent(name, n -> new WorkManager(new ThreadPoolExecutor(minThreads,
                maxThreads < 0 ? Integer.MAX_VALUE : maxThreads, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                task -> {
                    Thread thread = new Thread(task, n);
                    thread.setDaemon(true);
                    return thread;
                })));
    }
}
