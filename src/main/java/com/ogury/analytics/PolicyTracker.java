/*
 * Persists the last policy interval seen in private shared preferences and tells whether a newly
 * given policy differs from it. getInstance lazily creates one shared tracker, and hasChanged both
 * compares and records.
 */
package com.ogury.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last settings policy to tell when a new one differs.
 */
public class PolicyTracker {

    public static final String PREFS = "analytics_policy";
    public static final String KEY_INTERVAL = "interval";

    public static PolicyTracker instance;
    public SharedPreferences preferences;

    public PolicyTracker(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static PolicyTracker getInstance(Context context) {
        if (instance == null) instance = new PolicyTracker(context);
        return instance;
    }

    public boolean hasChanged(SettingsPolicy policy) {
        // The first call ever returns true because the key is absent; e.g. stored 15 with policy
        // 15 gives false, while policy 30 stores 30 and gives true.
        if (preferences.contains(KEY_INTERVAL) && preferences.getInt(KEY_INTERVAL, 0) == policy.interval) return false;
        preferences.edit().putInt(KEY_INTERVAL, policy.interval).apply();
        return true;
    }

    public SettingsPolicy getConfig() {
        return new SettingsPolicy(preferences.getInt(KEY_INTERVAL, 0));
    }
}
