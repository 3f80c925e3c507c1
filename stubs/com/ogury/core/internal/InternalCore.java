// Stand-in for the analytics core's internal API (advertising-id call), which is not available here.
package com.ogury.core.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ogury.core.internal.aaid.OguryAaid;

import java.util.UUID;

/**
 * Serves this device's advertising id: a random id made on first use and kept in the
 * preferences; tracking is on unless the "limit_ad_tracking" preference is set.
 */
public class InternalCore {

    public static final String PREFS = "advertising_id";

    public static OguryAaid getAaid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).commit();
        }
        return new OguryAaid(id, !preferences.getBoolean("limit_ad_tracking", false));
    }
}
