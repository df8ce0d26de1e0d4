/*
 * Stand-in for the host server's work manager: runs each scheduled task on a thread of its own
 * daemon pool.
 */
package weblogic.work;

import java.util.concurrent.ExecutorService;

public class WorkManager {
    private final ExecutorService pool;

    WorkManager(ExecutorService pool) {
        this.pool = pool;
    }

    public void schedule(Runnable task) {
        pool.execute(task);
    }
}
