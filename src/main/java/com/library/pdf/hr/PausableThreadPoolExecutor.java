package com.library.pdf.hr;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread pool whose pause() holds each task before it runs until resume().
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition unpaused = lock.newCondition();
    private boolean paused;

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                      TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        lock.lock();
        try {
            // A loop, not an if: a wakeup may be spurious, and pause() may run again before this
            // thread gets the lock back.
            while (paused) {
                unpaused.await();
            }
        } catch (InterruptedException e) {
            // Puts the interrupt flag back for the worker to see; the task then runs without
            // waiting out the pause.
            t.interrupt();
        } finally {
            lock.unlock();
        }
    }

    /**
     * As Android's ThreadPoolExecutor, a core size above the maximum isn't refused (the JDK's is stricter):
     * the maximum is raised to it, and Scheduler.setPoolSize sets the maximum right after.
     */
    @Override
    public void setCorePoolSize(int corePoolSize) {
        if (corePoolSize > getMaximumPoolSize()) {
            setMaximumPoolSize(corePoolSize);
        }
        super.setCorePoolSize(corePoolSize);
    }

    public void pause() {
        lock.lock();
        try {
            // Tasks already running go on; only those not yet started wait.
            paused = true;
        } finally {
            lock.unlock();
        }
    }

    public void resume() {
        lock.lock();
        try {
            paused = false;
            // Wakes every worker held in beforeExecute, not just one.
            unpaused.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
