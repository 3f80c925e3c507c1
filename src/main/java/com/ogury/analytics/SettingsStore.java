/*
 * Holds the current settings and lazily opens the private preferences file and a single shared
 * editor. load reads the saved JSON string under SETTINGS_KEY. When it is present,
 * SettingsFetchTask decodes it on the executor and returns the result through StoreFetchCallback.
 * When it is absent, the listener is told null at once, on the calling thread.
 */
package com.ogury.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the settings in use and their saved copy in the preferences.
 */
public class SettingsStore {

    public static final String PREFS = "analytics_settings";
    public static final String SETTINGS_KEY = "settings";
    public static final String KEY_FETCH_DAY = "fetch_day";
    public static final String KEY_FETCH_COUNT = "fetch_count";

    public interface Listener {
        void onSettingsLoaded(RemoteSettings settings);
    }

    public Context context;
    public String key;
    public TaskExecutor executor;
    public RemoteSettings settings;
    public Listener listener;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public SettingsStore(Context context, String key, TaskExecutor executor) {
        this.context = context;
        this.key = key;
        this.executor = executor;
    }

    public SharedPreferences getPreferences() {
        if (preferences == null) preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return preferences;
    }

    public SharedPreferences.Editor getEditor() {
        // Cached so every caller shares one editor and its pending edits until they are committed
        // or applied.
        if (editor == null) editor = getPreferences().edit();
        return editor;
    }

    /**
     * Reads the saved settings in the background; the listener gets null when none were saved.
     */
    public void load() {
        String saved = getPreferences().getString(SETTINGS_KEY, null);
        if (saved == null) {
            if (listener != null) listener.onSettingsLoaded(null);
            return;
        }
        // The saved string is passed as bytes together with key, which the controller supplies as
        // its API key.
        new SettingsFetchTask(context, saved.getBytes(), key, new StoreFetchCallback(this)).executeOn(executor, false);
    }
}
