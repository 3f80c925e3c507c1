/*
 * Serializes the settings to JSON in the background and writes them synchronously with commit.
 * When it completes, it hands the outcome and any caught exception to the callback.
 */
package com.ogury.analytics;

import android.content.Context;

/**
 * Saves the settings as JSON under the key in the store's preferences.
 */
public class SettingsSaveTask extends ExecutableTask<Void, Void, Boolean> {

    public Context context;
    public RemoteSettings settings;
    public String key;
    public SettingsSaveCallback callback;
    public Exception error;

    public SettingsSaveTask(Context context, RemoteSettings settings, String key, SettingsSaveCallback callback) {
        this.context = context;
        this.settings = settings;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public Boolean compute(Void... params) {
        try {
            String json = new PayloadJsonBuilder(context).build(settings).toString();
            // commit rather than apply, so the returned Boolean reflects whether the write reached
            // storage.
            return context.getSharedPreferences(SettingsStore.PREFS, Context.MODE_PRIVATE).edit().putString(key, json).commit();
        } catch (Exception e) {
            // Kept in a field because onResult only receives the Boolean, so the cause has to be
            // passed on from here.
            error = e;
            return false;
        }
    }

    @Override
    public void onResult(Boolean saved) {
        if (callback != null) callback.onSaved(saved, error);
    }
}
