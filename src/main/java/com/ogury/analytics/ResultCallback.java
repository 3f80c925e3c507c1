/*
 * When a cache clear finishes, runs a RetryTask on the upload executor through the manager's
 * executable, ignoring the passed set and leaving the executor running afterwards.
 */
package com.ogury.analytics;

import java.util.Set;

public class ResultCallback implements CacheClearTask.ClearCallback {
    public final SyncManager manager;

    public ResultCallback(SyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCleared(@SuppressWarnings("unused") Set<ResultItem> failureCandidates) {
        manager.executable.executeOn(manager.uploadConfig.executor, false, new RetryTask(manager));
    }
}
