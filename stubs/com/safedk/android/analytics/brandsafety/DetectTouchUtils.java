// Stands in for the build-time instrumentation's touch recorder: it records nothing, the touch goes on
// to the activity's own dispatch.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

public class DetectTouchUtils {
  public static void activityOnTouch(String packageName, MotionEvent event) {
  }
}
