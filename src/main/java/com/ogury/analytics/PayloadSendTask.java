/*
 * Builds a JSON payload from remote settings in compute, and in onResult passes the bytes to a
 * PayloadUploadTask on a shared single-thread executor. compute catches any failure into the
 * success and error fields, and onResult reads them to choose between uploading and reporting the
 * error. In the production environment the body is plain JSON text. Otherwise the body is passed
 * through ByteEncoder together with a HashChain digest of the api key.
 */
package com.ogury.analytics;

import android.content.Context;

import org.json.JSONObject;

public class PayloadSendTask extends ExecutableTask<Void, Void, byte[]> {

    public static final String environment = AppEnvironment.ENVIRONMENT_NAME;

    public Context context;
    public RemoteSettings data;
    public PayloadCallback callback;
    public boolean success;
    public Exception error;
    public String apiKey;

    public interface PayloadCallback {}

    public PayloadSendTask(Context context, RemoteSettings data, String apiKey, PayloadCallback callback) {
        this.context = context;
        this.data = data;
        this.apiKey = apiKey;
        this.callback = callback;
        // success starts true and only a failing compute clears it.
        this.success = true;
    }

    @Override
    public byte[] compute(Void... voids) {
        try {
            return buildBody(data);
        } catch (Exception e) {
            success = false;
            error = e;
        }
        return null;
    }

    @Override
    public void onResult(byte[] bytes) {
        // With a null callback nothing happens, and even a build error goes unreported.
        if (callback != null) {
            // The callback interface declares no methods, so it must really be a
            // PayloadSendCallback. Any other implementation throws ClassCastException here.
            PayloadSendCallback sendCallback = (PayloadSendCallback) callback;
            if (success) {
                AnalyticsClient client = sendCallback.client;
                // A missing client throws rather than being reported through ErrorReporter.
                if (client == null) {
                    throw new NullPointerException();
                }
                try {
                    TaskExecutor executor = ExecutorProvider.getInstance().getSingleThreadExecutor();
                    new PayloadUploadTask(client.getUploadConfig(), new UploadCallback(client))
                            .executeOn(executor, false, bytes);
                } catch (QueueRejectedException e) {
                    // A rejected queue is reported with 0, and any other failure to start the
                    // upload with 1.
                    ErrorReporter.report(e, 0);
                } catch (Exception e) {
                    ErrorReporter.report(e, 1);
                }
            } else {
                ErrorReporter.report(error, 1);
            }
        }
    }

    public final byte[] buildBody(RemoteSettings data) throws PayloadException {
        JSONObject payload = new PayloadJsonBuilder(context).build(data);

        if (AppEnvironment.PRODUCTION.equals(environment)) {
            // getBytes uses the platform default charset.
            return payload.toString().getBytes();
        }

        return new ByteEncoder()
                .marker(0)
                .append(new HashChain().addAlgorithm(1).digest(apiKey).getBytes())
                .marker(2)
                .encode(payload.toString().getBytes());
    }
}
