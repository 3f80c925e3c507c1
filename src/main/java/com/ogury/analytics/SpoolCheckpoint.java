/*
 * Holds the preferences, key and default of a stored long, with an editor opened once at
 * construction for later writes.
 */
package com.ogury.analytics;

import android.content.SharedPreferences;

public class SpoolCheckpoint {

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    public String key;
    public long defaultValue;

    public SpoolCheckpoint(SharedPreferences preferences, String key, long defaultValue) {
        this.preferences = preferences;
        this.editor = preferences.edit();
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
