package com.ogury.analytics;

/**
 * Posts the payload built off the main thread through a transmitter with the client's upload
 * notification.
 */
public class PayloadUploadTask extends ExecutableTask<byte[], Void, byte[]> {

    public TransmitterConfig config;
    public UploadCallback callback;

    public PayloadUploadTask(TransmitterConfig config, UploadCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    @Override
    public byte[] compute(byte[]... bodies) {
        return bodies[0];
    }

    @Override
    public void onResult(byte[] body) {
        AnalyticsClient client = callback.client;
        try {
            new HttpTransmitter(client.context, config, client.canceller).send(body, callback);
        } catch (TransmitterException e) {
            callback.onComplete(body, false, e, 1);
        }
    }
}
