/*
 * Marks the current web traffic visit complete and then closes the controller, as one suspending
 * call.
 */
package app.initialization.engine

import com.hyprmx.android.sdk.activity.HyprMXWebTrafficViewController
import com.hyprmx.android.sdk.analytics.AdClosedAction

class WebTrafficFinishLambda(private val controller: HyprMXWebTrafficViewController) {
    suspend operator fun invoke() {
        // Runs onVisitComplete(true) first, then close with AdClosedAction.UNKNOWN.
        controller.onVisitComplete(true)
        // Runs only after onVisitComplete has returned.
        controller.close(AdClosedAction.UNKNOWN)
    }
}
