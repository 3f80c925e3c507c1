package com.ogury.analytics;

import android.os.AsyncTask;

import lombok.SneakyThrows;

public abstract class ExecutableTask<Params, Result> {

    public AsyncWorker<Params, Result> worker;

    public abstract Result compute(Params... params);

    public abstract void onResult(Result result);

    @SneakyThrows
    public void executeOn(final TaskExecutor executor, final boolean shutdown, final Params... params) {
        try {
            if (executor.delegate.isShutdown()) {
                throw new QueueRejectedException();
            }
            // The worker is created once and reused, so the shutdown flag from the first call
            // stays in force for later calls.
            if (worker == null) {
                worker = new AsyncWorker<>(this, executor, shutdown);
            }
            worker.executeOnExecutor(executor, params);
        } catch (Exception ex) {
            throw new QueueRejectedException(ex);
        }
    }

    public static class AsyncWorker<Params, Result> extends AsyncTask<Params, Void, Result> {

        public ExecutableTask<Params, Result> owner;
        public TaskExecutor executor;
        public boolean shutdownAfter;

        public AsyncWorker(ExecutableTask<Params, Result> owner, TaskExecutor executor, boolean shutdown) {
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
            executor.onTaskFinished();
            if (shutdownAfter) {
                IoUtils.shutdownExecutor(executor);
            }
            owner.onResult(result);
        }
    }
}
