/*
 * Ends an upload: a failure's cause and reason go to ErrorReporter, and then the client hears the
 * outcome in either case.
 */
package com.ogury.analytics;

public class UploadCallback implements BaseTransmitter.Callback {

    public final AnalyticsClient client;

    public UploadCallback(AnalyticsClient client) {
        this.client = client;
    }

    @Override
    public void onComplete(byte[] payload, boolean success, Exception cause, int reason) {
        if (!success) ErrorReporter.report(cause, reason);
        client.onUploaded(success);
    }
}
