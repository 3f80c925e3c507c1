/*
 * Sends debug and warning messages to the Android log under one shared tag.
 */
package net.nend.android.internal.utilities;

import android.util.Log;

public final class NendLog {
  private static final String TAG = "nend_SDK";

  private NendLog() {
  }

  public static void debug(final String message) {
    Log.d(TAG, message);
  }

  public static void warn(final String message) {
    Log.w(TAG, message);
  }
}
