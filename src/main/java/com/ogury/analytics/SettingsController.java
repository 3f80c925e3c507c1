/*
 * Coordinates settings. start registers the controller as the static instance and loads the saved
 * settings from the store. The store's result picks the active settings and then always triggers a
 * remote fetch. Saved settings are used only when present and not expired; otherwise a fresh
 * Builder's defaults become active.
 */
package com.ogury.analytics;

import android.content.Context;

/**
 * Applies the saved settings at start, then fetches new ones; the defaults apply while none are
 * held. listener hears of each change.
 */
public class SettingsController implements SettingsStore.Listener {

    public static SettingsController instance;

    public Context context;
    public SettingsStore store;
    public RemoteSettingsLoader loader;
    public RemoteSettings active;
    public SettingsStore.Listener listener;

    public SettingsController(Context context, String url, final String apiKey, TaskExecutor executor) {
        this.context = context;
        store = new SettingsStore(context, apiKey, executor);
        // The controller hears the store's load result, which is what drives onSettingsLoaded.
        store.listener = this;
        loader = new RemoteSettingsLoader(context, url, executor, new RemoteSettingsLoader.TokenProvider() {
            @Override
            public String getToken() {
                return apiKey;
            }
        });
        loader.listener = new ControllerRequestListener(this);
    }

    public void start() {
        // Set before load so that PolicyJobScheduler and SettingsChangeNotifier, which read
        // instance, can reach this controller.
        instance = this;
        store.load();
    }

    @Override
    public void onSettingsLoaded(RemoteSettings settings) {
        if (settings != null && !settings.isExpired()) applySettings();
        else applyDefaults();
        // Runs on both branches, so a valid saved copy is still refreshed from the server.
        refresh();
    }

    public void refresh() {
        loader.fetch();
    }

    public void applySettings() {
        active = store.settings;
    }

    public void applyDefaults() {
        active = new RemoteSettings.Builder().settings;
    }
}
