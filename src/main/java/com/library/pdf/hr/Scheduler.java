/*
 * Wraps a pausable thread pool with a core size of 2, a maximum of 4 and a one-second idle
 * timeout. The pool is fed by an unbounded queue whose reference is kept so that pending tasks can
 * be cleared. Each method forwards to the executor or the queue and does nothing when its target
 * is null.
 */
package com.library.pdf.hr;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Scheduler {

    private LinkedBlockingQueue<Runnable> queue;
    private static final int CORE_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 4;
    private PausableThreadPoolExecutor executor;

    /**
     * ctor
     */
    public Scheduler() {
        // start queue
        queue = new LinkedBlockingQueue<> ();
        executor = new PausableThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS, queue);
    }

    /**
     * schedule runnable
     * @param runnable
     * @throws OutOfMemoryError
     */
    public void schedule(Runnable runnable) throws OutOfMemoryError {
        if (executor != null) {
            executor.execute(runnable);
        }
    }

    /**
     * pause queue
     */
    public void pause() {
        if (executor != null) {
            executor.pause();
        }
    }

    /**
     * resume queue
     */
    public void resume() {
        if (executor != null) {
            executor.resume();
        }
    }

    /**
     * clear queue
     */
    public void clear() {
        // Removes only tasks still waiting in the queue; a task already taken by a worker is not
        // affected.
        if (queue != null) {
            queue.clear();
        }
    }

    /**
     * set pool size
     * @param size
     */
    public void setPoolSize(int size) {
        if (executor != null) {
            try {
                // Size is clamped to 0..2 for the core and 0..4 for the maximum, so 3 gives core 2
                // and maximum 3, and negatives act as 0. Because the core is set first, it stays
                // changed if setting the maximum throws.
                executor.setCorePoolSize(Math.min(Math.max(size, 0), CORE_POOL_SIZE));
                executor.setMaximumPoolSize(Math.min(Math.max(size, 0), MAX_POOL_SIZE));
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }
    }

    /**
     * is empty queue
     * @return boolean
     */
    public boolean isEmpty() {
        if (queue != null) {
            return queue.isEmpty();
        }
        // A missing queue counts as empty.
        return true;
    }
}
