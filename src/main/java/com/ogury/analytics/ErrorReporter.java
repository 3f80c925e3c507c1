package com.ogury.analytics;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Reports errors of the analytics classes to the log; level 0 is a transient failure, level 1 a
 * fault.
 */
public class ErrorReporter {

    public static final String TAG = "Analytics";

    public static Handler mainHandler;

    public static void report(Exception error, int level) {
        if (level == 0) Log.w(TAG, String.valueOf(error), error);
        else Log.e(TAG, String.valueOf(error), error);
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }
}
