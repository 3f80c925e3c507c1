package app.initialization.engine

import com.hyprmx.android.sdk.analytics.AdClosedAction
import kotlinx.coroutines.CoroutineScope

/**
 * Action run for the error dialog's Ok click event.
 *
 * @property wrapper A container to hold relevant references in the closure.
 */
class ErrorDialogOkAction(private val wrapper: EndCardViewControllerWrapper) {

    /**
     * The ERROR_DIALOG_OK close is reported before finishScreen() runs on the same view controller.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        wrapper.viewController.adController().onAdClosed(AdClosedAction.ERROR_DIALOG_OK)
        wrapper.viewController.finishScreen()
    }
}
