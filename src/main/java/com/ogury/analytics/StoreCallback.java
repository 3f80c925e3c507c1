package com.ogury.analytics;

/**
 * Ends a store: the tracker's pending count is released whatever the outcome.
 */
public class StoreCallback implements WriteCompletion {

    public final EventTracker tracker;

    public StoreCallback(EventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void notifyResult(boolean success, Exception error, int reason) {
        // Only failures are reported.
        if (!success) ErrorReporter.report(error, reason);
        // Runs on success and failure alike.
        tracker.onSendFinished();
    }
}
