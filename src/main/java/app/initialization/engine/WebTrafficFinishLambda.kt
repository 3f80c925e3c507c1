package app.initialization.engine

import com.hyprmx.android.sdk.activity.HyprMXWebTrafficViewController
import com.hyprmx.android.sdk.analytics.AdClosedAction

class WebTrafficFinishLambda(private val controller: HyprMXWebTrafficViewController) {
    suspend operator fun invoke() {
        // Runs e(true) first, then a with AdClosedAction.UNKNOWN.
        controller.e(true)
        controller.a(AdClosedAction.UNKNOWN)
    }
}
