package com.ogury.analytics;

import android.content.res.Resources;

import java.util.Locale;

public class DeviceStats {

    /**
     * 2 for a tablet (smallest width of 600 dp or more), 1 for a phone.
     */
    public static int getDeviceType() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? 2 : 1;
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * The time expiry dates are measured from.
     */
    public static long getTtl() {
        return System.currentTimeMillis();
    }
}
