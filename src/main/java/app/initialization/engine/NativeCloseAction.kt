package app.initialization.engine

import com.hyprmx.android.sdk.analytics.AdClosedAction
import kotlinx.coroutines.CoroutineScope

/**
 * Action to be run on the native close (x) button click event.
 *
 * @param wrapper A container to hold relevant references in the closure.
 */
class NativeCloseAction(private val wrapper: ViewControllerHolder) {
    /**
     * The close reason is always NATIVE_CLOSE_BUTTON; the scope argument is unused.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        wrapper.controller.close(AdClosedAction.NATIVE_CLOSE_BUTTON)
    }
}
