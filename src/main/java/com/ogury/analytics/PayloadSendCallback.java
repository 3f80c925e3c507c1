/*
 * Wraps an analytics client as a PayloadSendTask.PayloadCallback, keeping the client in a final
 * field.
 */
package com.ogury.analytics;

public class PayloadSendCallback implements PayloadSendTask.PayloadCallback {

    public final AnalyticsClient client;

    public PayloadSendCallback(AnalyticsClient client) {
        this.client = client;
    }
}
