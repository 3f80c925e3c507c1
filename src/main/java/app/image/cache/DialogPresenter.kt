package app.image.cache

import android.app.Activity

/**
 * Shows the dialog telling the user the ad could not be shown.
 */
interface DialogPresenter {
    /**
     * onClickAction is the work handed to the dialog to run.
     */
    fun showDialog(activity: Activity, onClickAction: () -> Unit)
    fun isDialogShowing(): Boolean
    fun dismissDialog()
}
