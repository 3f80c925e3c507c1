/*
 * Closes a web traffic controller with an unknown close action when invoked.
 */
package app.initialization.engine

import com.hyprmx.android.sdk.activity.HyprMXWebTrafficViewController
import com.hyprmx.android.sdk.analytics.AdClosedAction

/**
 * Each invocation issues exactly one close call.
 */
class WebTrafficDismissLambda(private val controller: HyprMXWebTrafficViewController) {
    suspend operator fun invoke() {
        controller.close(AdClosedAction.UNKNOWN)
    }
}
