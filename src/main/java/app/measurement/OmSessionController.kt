package app.measurement

import android.view.View
import app.vast.model.HyprVastAd
import tracking.ProgressListener
import a.c.a.a.a.d.g as FriendlyObstructionPurpose
import a.c.a.a.a.d.j as Partner

/**
 * Starts and ends the native measurement session of a VAST ad; holds the partner that a page's own
 * sessions are made with.
 */
internal interface OmSessionController {
    /**
     * May be null; a caller making a page's own session has to check it before use.
     */
    val partner: Partner?
    fun startSession(adView: View, vastAd: HyprVastAd, customData: String): Boolean
    fun endSession()
    /**
     * The reason may be null when the obstruction has none to give.
     */
    fun registerObstruction(friendlyObstruction: View, purpose: FriendlyObstructionPurpose, reason: String?)

    /**
     * The listener that reports the player's events to the session, or null without a session.
     */
    fun createVideoEvents(startVolume: Float, startPosition: Float): ProgressListener?
}
