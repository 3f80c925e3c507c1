/*
 * Wraps an ExecutorService and counts the jobs handed to it, so that a shutdown request can wait
 * while jobs are still counted. execute increments the count before delegating, and onTaskFinished
 * must be called once per finished job to decrement it. When the count reaches zero after shutdown
 * has set shutdownHook, the delegate is shut down.
 */
package com.ogury.analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CountingExecutor {

    public ExecutorService delegate;
    public AtomicInteger activeCount;
    public ShutdownToken shutdownHook;

    public interface ShutdownToken {}
    class ShutdownTokenImpl implements ShutdownToken {}

    public CountingExecutor(ExecutorService delegate) {
        this.delegate = delegate;
        activeCount = new AtomicInteger();
    }

    public void execute(final Runnable job) {
        activeCount.incrementAndGet();

        try {
            delegate.execute(job);
        } catch (Exception ex) {
            // Undoes the increment when the delegate throws, so a job that never started does not
            // hold off shutdown.
            activeCount.decrementAndGet();
        }
    }

    public void shutdown() {
        if (activeCount.intValue() == 0) {
            delegate.shutdown();
        } else {
            // Only the first request's token is kept, and onTaskFinished only checks whether one
            // is present.
            ShutdownToken token = new ShutdownTokenImpl();
            if (shutdownHook == null) {
                shutdownHook = token;
            }
            // a pending shutdown request is carried out once no task is running
            if (activeCount.intValue() == 0) {
                if (shutdownHook != null) {
                    delegate.shutdown();
                }
            }
        }
    }

    public void onTaskFinished() {
        activeCount.decrementAndGet();
        if (activeCount.intValue() == 0) {
            if (shutdownHook != null) {
                delegate.shutdown();
            }
        }
    }

}
