package app.js.bridge2

import com.hyprmx.android.sdk.analytics.AdClosedAction
import com.hyprmx.android.sdk.analytics.AdProgressState

/**
 * Tells the script how an ad progresses and how it was closed.
 */
interface AdController {
    /**
     * Progress states carry no viewing id, so tracking has to start with one first.
     */
    suspend fun startAdProgressTracking(viewingId: String)
    suspend fun onAdProgressState(adProgressState: AdProgressState)
    suspend fun onAdClosed(adClosedAction: AdClosedAction)
}
