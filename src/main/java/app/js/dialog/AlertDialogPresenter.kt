package app.js.dialog

import android.content.Context
import app.offer.model.AlertDialog

/**
 * Shows a page's alert dialog and runs the script of the button chosen in it.
 */
internal interface AlertDialogPresenter {
    fun showDialog(context: Context, presentDialog: AlertDialog)
    /**
     * name is the label of the chosen button, used as the key for its script.
     */
    fun dispatchButtonAction(name: String)
}
