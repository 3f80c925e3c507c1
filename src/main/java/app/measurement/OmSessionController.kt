package app.measurement

import android.view.View
import app.vast.model.HyprVastAd
import a.c.a.a.a.d.g as FriendlyObstructionPurpose

/**
 * Starts and ends the native measurement session of a VAST ad.
 */
internal interface OmSessionController {
    fun startSession(adView: View, vastAd: HyprVastAd, customData: String): Boolean
    fun endSession()
    fun registerObstruction(friendlyObstruction: View, purpose: FriendlyObstructionPurpose, reason: String?)
}
