package com.belrorix.adkit.player

import android.widget.FrameLayout
import com.belrorix.adkit.external.AdKitAd
import com.belrorix.adkit.external.AdSessionClosed
import com.belrorix.adkit.external.InternalAdKitEvent
import com.belrorix.adkit.internal.AdKitLogger
import com.belrorix.adkit.internal.StopReason
import io.reactivex.rxjava3.subjects.Subject

/** Plays one ad in the ad screen's container and ends the session with AdSessionClosed when the ad ends or is closed. */
abstract class AdKitPlayer(
    private val internalEventSubject: Subject<InternalAdKitEvent>,
    protected val logger: AdKitLogger
) {
  /**
   * This is the runtime subclass name, such as NoFillAdPlayer, so each player's logs carry its own
   * tag.
   */
  protected val tag: String = javaClass.simpleName

  abstract fun playAd(container: FrameLayout, ad: AdKitAd)

  /**
   * These defaults do nothing; players override only what they support.
   */
  open fun pauseAdPlay() = Unit

  open fun resumeAdPlay() = Unit

  /** paused tells whether the play was already paused when the screen went to the background. */
  open fun stopAdPlay(reason: StopReason, paused: Boolean) = Unit

  /** Back closes the ad. */
  open fun onBackPressed() = closeSession("closed")

  open fun onDestroy() = Unit

  /**
   * This only sends AdSessionClosed; whoever observes the subject closes the screen.
   */
  protected fun closeSession(why: String) {
    logger.ads(tag, "session closed: $why")
    internalEventSubject.onNext(AdSessionClosed)
  }
}
