// Stands in for the build-time instrumentation's logger: the call is passed through to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
  public static void d(String message) {
    Log.d("Logger", message);
  }
}
