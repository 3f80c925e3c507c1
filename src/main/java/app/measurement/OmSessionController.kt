package app.measurement

import android.view.View
import app.vast.model.HyprVastAd
import tracking.ProgressListener
import a.c.a.a.a.d.g as FriendlyObstructionPurpose

/**
 * Starts and ends the native measurement session of a VAST ad.
 */
internal interface OmSessionController {
    fun startSession(adView: View, vastAd: HyprVastAd, customData: String): Boolean
    fun endSession()
    fun registerObstruction(friendlyObstruction: View, purpose: FriendlyObstructionPurpose, reason: String?)

    /**
     * The listener that reports the player's events to the session, or null without a session.
     */
    fun createVideoEvents(startVolume: Float, startPosition: Float): ProgressListener?
}
