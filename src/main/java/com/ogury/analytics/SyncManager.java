/*
 * Drives uploads for an analytics client. sync starts client.send only when forced or pending and
 * no send is already running, and it marks sending first. Retries are counted against MAX_RETRIES.
 * startRetry waits RETRY_DELAY on the main looper and then runs a RetryTask job on the upload
 * executor, and schedule resets the retry count.
 */
package com.ogury.analytics;

import android.os.Handler;
import android.os.Looper;

/**
 * Sends the client's payload and checks again after RETRY_DELAY until it is delivered, at most
 * MAX_RETRIES times.
 */
public class SyncManager {

    public static final int MAX_RETRIES = 3;
    /**
     * 60000 ms, so a retry runs one minute after startRetry.
     */
    public static final long RETRY_DELAY = 60000L;

    public static class JobTask extends ExecutableTask<AnalyticsClient.Job, Void, AnalyticsClient.Job[]> {
        @Override
        public AnalyticsClient.Job[] compute(AnalyticsClient.Job... jobs) {
            // Returns the jobs unchanged; the work happens in onResult, where each job's onJob
            // runs.
            return jobs;
        }

        @Override
        public void onResult(AnalyticsClient.Job[] jobs) {
            for (AnalyticsClient.Job job : jobs) job.onJob();
        }
    }

    public AnalyticsClient client;
    public TransmitterConfig uploadConfig;
    public JobTask executable = new JobTask();
    public Handler handler = new Handler(Looper.getMainLooper());
    public boolean pending;
    public boolean sending;
    public int retries;

    public SyncManager(AnalyticsClient client) {
        this.client = client;
        this.uploadConfig = client.getUploadConfig();
    }

    public static void sync(SyncManager manager, boolean force) {
        // sending guards against overlap; e.g. force true while a send is running does nothing.
        if ((force || manager.pending) && !manager.sending) {
            manager.sending = true;
            manager.client.send();
        }
    }

    public static void schedule(SyncManager manager) {
        manager.retries = 0;
    }

    public boolean hasPending() {
        return pending;
    }

    public boolean shouldRetry() {
        // With MAX_RETRIES 3, this passes at counts 0, 1 and 2, so at most three retries follow a
        // schedule.
        return retries < MAX_RETRIES;
    }

    public void startRetry() {
        retries++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executable.executeOn(uploadConfig.executor, false, new RetryTask(SyncManager.this));
            }
        }, RETRY_DELAY);
    }
}
