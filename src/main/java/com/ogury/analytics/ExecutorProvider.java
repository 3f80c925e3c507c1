/*
 * Gives a lazily created process-wide provider of two TaskExecutors: a single-thread one and a
 * fixed pool of three threads. Each executor is rebuilt whenever it is found shut down. Their
 * threads come from NamedThreadFactory, which builds each name from a group name, a per-factory
 * number and a per-thread counter. It makes every thread non-daemon at normal priority, and on an
 * uncaught exception it reports the error and ends the process.
 */
package com.ogury.analytics;

import android.os.Process;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorProvider {

    public static ExecutorProvider provider;
    public TaskExecutor singleExecutor;
    public TaskExecutor fixedExecutor;
    public TaskExecutor reserveExecutor;
    public static final String threadGroupName = ThreadNames.THREAD_GROUP;
    public static final String singleThreadName = ThreadNames.SINGLE_THREAD;
    public static final String backgroundName = ThreadNames.BACKGROUND;
    public static final String fixedPoolName = ThreadNames.FIXED_POOL;

    public static ExecutorProvider getInstance() {
        if (provider == null) {
            provider = new ExecutorProvider();
        }
        return provider;
    }

    public TaskExecutor getSingleThreadExecutor() {
        // A shut-down executor is replaced by a new one, so callers always get a usable executor
        // rather than a dead one.
        if (singleExecutor == null || singleExecutor.delegate.isShutdown()) {
            singleExecutor = new TaskExecutor(Executors.newSingleThreadExecutor(new NamedThreadFactory(new ThreadGroup(threadGroupName), singleThreadName)));
        }
        return singleExecutor;
    }

    public TaskExecutor getFixedThreadExecutor() {
        if (fixedExecutor == null || fixedExecutor.delegate.isShutdown()) {
            // This pool follows the same rebuild rule as the single-thread executor; up to three
            // jobs run at once and the rest wait in its queue.
            fixedExecutor = new TaskExecutor(Executors.newFixedThreadPool(3, new NamedThreadFactory(new ThreadGroup(threadGroupName), fixedPoolName)));
        }
        return fixedExecutor;
    }

    public static class NamedThreadFactory implements ThreadFactory {
        public static final AtomicInteger poolCounter = new AtomicInteger(1);
        public final ThreadGroup group;
        public final AtomicInteger threadCounter = new AtomicInteger(1);
        public final String namePrefix;

        public NamedThreadFactory(ThreadGroup group, String name) {
            SecurityManager s = System.getSecurityManager();
            // The group argument is not stored. Threads join the security manager's group if one
            // is installed, otherwise the constructing thread's group, and the argument only
            // supplies the name prefix.
            this.group = s != null? s.getThreadGroup() :
                                    Thread.currentThread().getThreadGroup();
            // poolCounter is static, so every new factory, including those built on each rebuild,
            // takes the next number. For example, group G and name N on the first factory give
            // "G-1-N-", and its threads are named "G-1-N-1", "G-1-N-2" and so on.
            namePrefix = group.getName() + "-" + poolCounter.getAndIncrement() +
                    "-" + name + "-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the choice to the VM.
            Thread t = new Thread(group, r, namePrefix + threadCounter.getAndIncrement(), 0);
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread th,Throwable ex) {
                    // An uncaught error ends the whole process; System.exit is reached only if
                    // killProcess has not already ended it.
                    ErrorReporter.report(new Exception(ex), 1);
                    Process.killProcess(Process.myPid());
                    System.exit(10);
                }
            });
            // A new thread inherits daemon status and priority from the thread creating it, so
            // both are reset here.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
