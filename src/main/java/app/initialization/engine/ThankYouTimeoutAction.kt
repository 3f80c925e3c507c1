package app.initialization.engine

import app.image.cache.ErrorType
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Reports an error and exits the ad if the thank you page has not finished loading
 * after a delay.
 *
 * @property controller the controller checked and notified when the timeout is reached
 */
class ThankYouTimeoutAction(private val controller: HyprMXVastViewController) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // 8 * 1000 ms, an eight-second wait.
        delay(8 * 1000)
        // Skips reporting if the scope was cancelled during the wait.
        if (scope.isActive) {
            // Only a progress of exactly 100 counts as loaded; anything else reports the error and
            // then calls endAd().
            if (controller.endCardPage().progress != 100) {
                controller.clientErrorController.sendClientError(ErrorType.HYPRErrorExitingAd,
                        "Error loading the thank you page for vast.", 2)
                controller.endAd()
            }
        }
    }
}
