package app.js.dialog

import android.content.Context
import app.image.cache.DialogPresenter
import app.offer.model.AlertDialog

/**
 * AlertDialogBridge shows the alert dialogs requested by the web view and passes the script of the selected button
 * through to the web view presenter.
 */
internal class AlertDialogBridge(
    private val jsAlertDialogView: AlertDialogView,
    private val webViewPresenter: WebViewPresenter,
    private val adDialogPresenter: DialogPresenter
) : AlertDialogPresenter {
    /**
     * Button name to script of the dialog shown last.
     */
    private val buttonActions = mutableMapOf<String, String?>()

    init {
        jsAlertDialogView.setPresenter(this)
    }

    override fun showDialog(context: Context, presentDialog: AlertDialog) {
        // A dialog without a message or without buttons is dropped silently.
        if (presentDialog.message == null || presentDialog.buttons.isNullOrEmpty()) {
            return
        }
        buttonActions.clear()
        presentDialog.buttons?.forEach { button ->
            button.name?.let { buttonName ->
                buttonActions[buttonName] = button.script
            }
        }

        jsAlertDialogView.presentDialog(
                context,
                presentDialog.title,
                presentDialog.message,
                buttonActions.keys.toList()
        )
    }

    override fun dispatchButtonAction(name: String) {
        // Unknown names, null scripts and empty scripts do nothing.
        buttonActions[name]?.let {
            if (it.isNotEmpty()) {
                webViewPresenter.fire(it)
            }
        }
    }
}
