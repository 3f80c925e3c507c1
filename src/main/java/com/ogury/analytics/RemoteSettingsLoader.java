/*
 * Fetches remote settings from a URL with a plain GET with no body, passing the response to a
 * SettingsResponseHandler built around this loader.
 */
package com.ogury.analytics;

import android.content.Context;

/**
 * Fetches the settings from the URL; only settings carrying the provider's token are taken.
 */
public class RemoteSettingsLoader extends SettingsCallbackHandler {

    public interface TokenProvider {
        String getToken();
    }

    public String url;
    public TaskExecutor executor;
    public TokenProvider tokenProvider;

    public RemoteSettingsLoader(Context context, String url, TaskExecutor executor, TokenProvider tokenProvider) {
        super(context);
        this.url = url;
        this.executor = executor;
        this.tokenProvider = tokenProvider;
    }

    public void fetch() {
        // Once set, busy makes every later fetch a no-op until it is cleared again, so only one
        // request is in flight.
        if (busy) return;
        busy = true;
        HttpSender.send(executor, false, new HttpRequest(url, HttpRequest.GET, new RequestParams(), null),
                new SettingsResponseHandler(this));
    }
}
