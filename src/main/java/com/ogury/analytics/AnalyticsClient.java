package com.ogury.analytics;

import android.content.Context;

/**
 * The upload side: builds the payload from the settings data and posts it to the upload URL,
 * checking again until it is delivered or the retries run out.
 */
public class AnalyticsClient {

    public interface Job {
        void onJob();
    }

    public Context context;
    public TransmitterConfig uploadConfig;
    public String apiKey;
    public NotificationCanceller canceller;
    public SyncManager manager;
    public RemoteSettings data;

    public AnalyticsClient(Context context, TransmitterConfig uploadConfig, String apiKey, NotificationCanceller canceller) {
        this.context = context;
        this.uploadConfig = uploadConfig;
        this.apiKey = apiKey;
        this.canceller = canceller;
        this.manager = new SyncManager(this);
    }

    public TransmitterConfig getUploadConfig() {
        return uploadConfig;
    }

    public void upload(RemoteSettings data) {
        this.data = data;
        manager.pending = true;
        SyncManager.sync(manager, true);
        manager.startRetry();
    }

    public void send() {
        new PayloadSendTask(context, data, apiKey, new PayloadSendCallback(this)).executeOn(uploadConfig.executor, false);
    }

    public void onUploaded(boolean success) {
        manager.sending = false;
        manager.pending = !success;
        if (success) BackoffStore.getInstance(context).clearBackoff();
        else BackoffStore.getInstance(context).startBackoff();
    }
}
