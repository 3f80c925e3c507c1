/*
 * A BaseTransmitter whose request parameters are AnalyticsParams, built from the app name, version
 * and version code in the config.
 */
package com.ogury.analytics;

import android.content.Context;

/**
 * Posts payloads with the analytics headers; a 2xx answer completes the send.
 */
public class HttpTransmitter extends BaseTransmitter {

    public HttpTransmitter(Context ctx, TransmitterConfig conf) throws TransmitterException {
        super(ctx, conf);
    }

    public HttpTransmitter(Context ctx, TransmitterConfig conf, NotificationCanceller canceller) throws TransmitterException {
        super(ctx, conf, canceller);
    }

    @Override
    public RequestParams buildParams(Context ctx, TransmitterConfig conf) {
        return new AnalyticsParams(ctx, conf.appName, conf.appVersion, conf.versionCode);
    }

    @Override
    public boolean isSuccess(int statusCode) {
        // Only 2xx counts as success: 200 and 299 pass, while 199 and 300 fail, so redirects are
        // treated as failures too.
        return statusCode >= 200 && statusCode < 300;
    }
}
