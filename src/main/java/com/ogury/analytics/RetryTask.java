/*
 * Runs a sync with the flag false, then schedules the next one if nothing is pending, or starts a
 * retry if items remain and shouldRetry allows it.
 */
package com.ogury.analytics;

public class RetryTask implements AnalyticsClient.Job {
    public final SyncManager manager;

    public RetryTask(SyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void onJob() {
        SyncManager.sync(manager, false);
        if (!manager.hasPending()) {
            SyncManager.schedule(manager);
        } else if (manager.shouldRetry()) {
            manager.startRetry();
        }
    }
}
