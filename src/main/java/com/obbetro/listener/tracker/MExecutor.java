/*
 * Runs tasks off the caller's thread on one static pool of daemon threads. With one thread and an
 * unbounded queue, tasks run one at a time in submission order.
 */
package com.obbetro.listener.tracker;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MExecutor {

    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
                Thread thread = new Thread(r, "MExecutor");
                thread.setDaemon(true);
                return thread;
            });

    // Tasks run on a pool of this many threads
    public static synchronized void setThreadCount(int count) {
        // Zero or negative counts become one.
        int n = Math.max(count, 1);
        // The order of the two setters keeps the core size at or below the maximum at each step,
        // as the JDK's setters require.
        if (n > executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(n);
            executor.setCorePoolSize(n);
        } else {
            executor.setCorePoolSize(n);
            executor.setMaximumPoolSize(n);
        }
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
