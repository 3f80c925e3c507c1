/*
 * Runs compute on a TaskExecutor's thread through an Android AsyncTask and delivers the result to
 * onResult on the main thread. Each executeOn call builds a fresh AsyncWorker. Its onPostExecute
 * reports completion to the executor, releases the executor if asked, then hands over the result.
 * Failures while starting are rethrown as QueueRejectedException, left undeclared by SneakyThrows.
 */
package com.ogury.analytics;

import android.os.AsyncTask;

import lombok.SneakyThrows;

public abstract class ExecutableTask<Params, Progress, Result> {

    public AsyncWorker<Params, Progress, Result> worker;

    public abstract Result compute(Params... params);

    public abstract void onResult(Result result);

    @SneakyThrows
    public void executeOn(final TaskExecutor executor, final boolean shutdown, final Params... params) {
        try {
            if (executor.delegate.isShutdown()) {
                // This exception is caught just below and wrapped again.
                throw new QueueRejectedException();
            }
            // An AsyncTask runs only once, so every call gets a new worker.
            worker = new AsyncWorker<>(this, executor, shutdown);
            worker.executeOnExecutor(executor, params);
        } catch (Exception ex) {
            throw new QueueRejectedException(ex);
        }
    }

    public static class AsyncWorker<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        public ExecutableTask<Params, Progress, Result> owner;
        public TaskExecutor executor;
        public boolean shutdownAfter;

        public AsyncWorker(ExecutableTask<Params, Progress, Result> owner, TaskExecutor executor, boolean shutdown) {
            this.owner = owner;
            this.executor = executor;
            this.shutdownAfter = shutdown;
        }

        @Override
        public Result doInBackground(Params... params) {
            return owner.compute(params);
        }

        @Override
        public void onPostExecute(final Result result) {
            // Completion is reported before onResult runs, so the executor learns the job ended
            // even if onResult throws.
            executor.onTaskFinished();
            if (shutdownAfter) {
                IoUtils.releaseExecutor(executor);
            }
            owner.onResult(result);
        }
    }
}
