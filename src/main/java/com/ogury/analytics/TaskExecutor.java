package com.ogury.analytics;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * The executor the tasks run on: a counting executor that AsyncTask can use.
 */
public class TaskExecutor extends CountingExecutor implements Executor {

    /**
     * Adds no behaviour of its own; the delegate is handed to CountingExecutor.
     */
    public TaskExecutor(ExecutorService delegate) {
        super(delegate);
    }
}
