/*
 * Downloads an image with a GET request on the given executor and decodes the body into a bitmap
 * on a background task. Every failure path ends in callback.onBitmapError: a non-200 status, a
 * missing body, a request error or a rejected decode task. Success is reported by the decode task.
 */
package com.ogury.analytics;

import android.content.Context;

import java.io.ByteArrayInputStream;

/**
 * Starts the upload notification: loads its icon from the URL and hands the bitmap to the callback.
 */
public class SessionStarter {

    public static void start(Context context, String url, final TaskExecutor executor, final boolean release,
                             final BitmapLoader.BitmapCallback callback) {
        HttpSender.send(executor, false, new HttpRequest(url, HttpRequest.GET, new RequestParams(), null),
                new HttpSender.RequestCallback() {
                    @Override
                    public void onSuccess(HttpRequest request, HttpResponse response) {
                        // Only an exact 200 counts; e.g. a 204, or a 200 without a body, reports
                        // the status code as the error message.
                        if (response.code != 200 || response.body == null) {
                            callback.onBitmapError(new HttpError(String.valueOf(response.code)));
                            return;
                        }
                        try {
                            // The body is wrapped in an in-memory stream, and the caller's release
                            // flag is passed through to executeOn.
                            new BitmapLoader().new StreamDecodeTask(new ByteArrayInputStream(response.body), true, callback)
                                    .executeOn(executor, release);
                        } catch (QueueRejectedException e) {
                            callback.onBitmapError(e);
                        }
                    }

                    @Override
                    public void onError(HttpRequest request, Exception error, int code) {
                        callback.onBitmapError(error);
                    }
                });
    }
}
