package app.initialization.engine

import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import com.hyprmx.android.sdk.analytics.AdClosedAction

/**
 * The two calls run in the fixed order stopTracking(true), then close(AdClosedAction.UNKNOWN).
 */
class VastCloseLambda(private val controller: HyprMXVastViewController) {
    suspend operator fun invoke() {
        controller.stopTracking(true)
        controller.close(AdClosedAction.UNKNOWN)
    }
}
