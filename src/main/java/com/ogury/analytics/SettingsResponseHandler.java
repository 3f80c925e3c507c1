/*
 * Turns an HTTP reply for a settings request into calls to the owner's handleSuccess or
 * handleFailure. Only a 200 reply counts as success, and only if its non-empty body parses into
 * settings whose token matches the owner's current token. Every other outcome becomes a failure
 * carrying an exception that describes it. Server errors in the 5xx range are reported at level 0,
 * other rejections at level 1, and transport errors keep the level they arrive with.
 */
package com.ogury.analytics;

import android.accounts.NetworkErrorException;
import android.util.MalformedJsonException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings Request Success/Failure Callback Handler
 */
public class SettingsResponseHandler implements HttpSender.RequestCallback {

    /**
     * Loader that receives every outcome; it is passed both as the receiver and as the handler
     * argument of its own callbacks.
     */
    public final RemoteSettingsLoader owner;

    public SettingsResponseHandler(RemoteSettingsLoader owner) {
        this.owner = owner;
    }

    /**
     * Request callback handler
     *
     * @param request Request instance.
     * @param response Response instance.
     */
    @Override
    public void onSuccess(HttpRequest request, HttpResponse response) {
        if (response.code == 200) {
            try {
                // The bytes are decoded with the platform default charset.
                String body = new String(response.body);
                if (!body.isEmpty()) {
                    PayloadJsonBuilder builder = new PayloadJsonBuilder(owner.context);
                    RemoteSettings settings = builder.parse(new JSONObject(body));
                    if (settings != null) {
                        // A null or empty token, or one differing from the owner's current token,
                        // is a failure whose exception message is the received token.
                        if (settings.token != null && !settings.token.isEmpty()
                                && settings.token.equals(owner.tokenProvider.getToken())) {
                            owner.handleSuccess(owner, settings);
                        } else {
                            owner.handleFailure(owner, new IllegalArgumentException(settings.token), 1);
                        }
                    } else {
                        owner.handleFailure(owner, new MalformedJsonException(body), 1);
                    }
                } else {
                    owner.handleFailure(owner, new MalformedJsonException(body), 1);
                }
            } catch (JSONException e) {
                // JSON parse errors are rewrapped as MalformedJsonException keeping only the
                // message; any other exception, including one thrown inside handleSuccess, is
                // passed on as is.
                owner.handleFailure(owner, new MalformedJsonException(e.getMessage()), 1);
            } catch (Exception e) {
                owner.handleFailure(owner, e, 1);
            }
        } else if (response.code >= 500 && response.code < 600) {
            // For example, a 503 reply fails with the message "503" at level 0, while a 404 falls
            // through to HttpError at level 1.
            owner.handleFailure(owner, new NetworkErrorException(String.valueOf(response.code)), 0);
        } else {
            owner.handleFailure(owner, new HttpError(String.valueOf(response.code)), 1);
        }
    }

    /**
     * Request callback handler
     *
     * @param request Request instance.
     * @param exception Exception instance.
     * @param level Severity.
     */
    @Override
    public void onError(HttpRequest request, Exception exception, int level) {
        // Transport errors reach the owner directly, without rewrapping.
        owner.handleFailure(owner, exception, level);
    }

}
