/*
 * Shows a non-cancelable alert whose message depends on whether the device is online, with a
 * single OK button that closes the alert and then runs the caller's action. The most recently
 * created dialog is kept in a field so that isDialogShowing and dismissDialog act on it later.
 */
package app.image.cache

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

/**
 * Implementation of Internet Connection check with AlertDialog.
 *
 */
internal class AlertDialogPresenter : DialogPresenter {
    private var dialog: AlertDialog? = null

    override fun showDialog(
        activity: Activity, onClickAction: () -> Unit
    ) {

        // The message is chosen from the connectivity state at the moment the dialog is built, not
        // when it is shown or clicked.
        val confirmationMessage = PermissionUtils.getConnectionErrorMessage(activity)

        val onDismiss = DialogInterface.OnClickListener { di: DialogInterface, _: Int ->
            if (dialog?.isShowing == true) {
                di.dismiss()
            }
            di.dismiss()
            onClickAction.invoke()
        }

        val listener = DialogClickDelegate(onDismiss)

        val connectionCheckModal =
            AlertDialog.Builder(activity).setMessage(confirmationMessage)
                .setNegativeButton(activity.getString(android.R.string.ok), listener)
                .setCancelable(false).create()

        connectionCheckModal.setCanceledOnTouchOutside(false)
        // Nothing is shown for a finishing activity, but the dialog is still stored below, so
        // isDialogShowing then reports false.
        if (!activity.isFinishing) {
            connectionCheckModal.show()
        }
        listener.bindToDialog(connectionCheckModal)
        // Overwrites any earlier reference, so dismissDialog only reaches the latest dialog.
        dialog = connectionCheckModal
    }

    override fun isDialogShowing(): Boolean {
        // False when showDialog has never been called.
        return dialog?.isShowing ?: false
    }

    override fun dismissDialog() {
        dialog?.dismiss()
    }
}
