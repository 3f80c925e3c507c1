/*
 * Holds the first VAST error code recorded for an ad, and sends an error report by filling a code
 * into an error URL and passing the result to TrackingSender.
 */
package net.nend.android.internal.utilities.s;

import android.content.Context;

import androidx.annotation.NonNull;

import net.nend.android.common.request.tracking.TrackingSender;
import net.nend.android.internal.utilities.NendLog;

public class VastErrorReporter {
  private VastErrorCode errorCode;

  public VastErrorReporter() {
    errorCode = VastErrorCode.NONE;
  }

  public void setErrorCode(@NonNull VastErrorCode errorCode) {
    // The first code wins; later ones are only logged as a warning, so once a code is set it
    // cannot be overwritten or cleared.
    if (this.errorCode.equals(VastErrorCode.NONE)) {
      this.errorCode = errorCode;
      NendLog.debug("VAST Error Code: " + errorCode.getCode());
    } else {
      NendLog.warn("Already set VAST Error Code.");
    }
  }

  @NonNull
  public VastErrorCode getErrorCode() {
    return errorCode;
  }

  public static void report(final Context context, final String errorUrl, @NonNull final VastErrorCode errorCode) {
    // For example, a code of 400 turns "u?e=[ERRORCODE]" into "u?e=400" and unknown macros are
    // stripped as well; an empty errorUrl is passed on unchanged.
    new TrackingSender().send(context, VastAd.replaceMacro(VastAd.MacroType.ERRORCODE, errorUrl, Integer.toString(errorCode.getCode())), TrackingSender.EventType.ERROR);
  }

}
