/*
 * Persists one backoff deadline, in epoch milliseconds, in a private SharedPreferences file
 * reached through a lazily created shared instance. startBackoff stores a deadline fifteen minutes
 * ahead and clearBackoff resets it to zero, which is also the value read when nothing is stored.
 * Both methods reuse one lazily created editor and write with apply.
 */
package com.ogury.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class BackoffStore {
    // shared data preferences
    private static final String OGURY_STORE = "b5d29efa";
    private static final String BACKOFF_KEY = "ef6123fa";

    public static volatile BackoffStore sharedInstance;
    public Context context;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public BackoffStore(Context context) {
        this.context = context;
    }
    /**
     * The first caller's context is kept, and later calls return that same instance whatever
     * context they pass.
     */
    public static BackoffStore getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new BackoffStore(context);
        }
        return sharedInstance;
    }
    public final SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = context.getSharedPreferences(OGURY_STORE, Context.MODE_PRIVATE);
        }
        return preferences;
    }
    public void  clearBackoff() {
        // The value is read first so that a store already holding zero, or holding nothing, causes
        // no write.
        long backoffValue = getPreferences().getLong(BACKOFF_KEY, 0L);
        if (backoffValue != 0) {
            if (editor == null) {
                editor = getPreferences().edit();
            }
            editor.putLong(BACKOFF_KEY, 0L).apply();
        }
    }
    public void startBackoff() {
        // calculate next trigger in +15min
        long nextTrigger = System.currentTimeMillis() + 900000L;

        if (editor == null) {
            editor = getPreferences().edit();
        }
        // Each call overwrites any earlier deadline, and apply updates memory at once while
        // writing to disk in the background.
        editor.putLong(BACKOFF_KEY, nextTrigger).apply();
    }
}
