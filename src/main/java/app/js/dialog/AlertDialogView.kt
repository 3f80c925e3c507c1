package app.js.dialog

import android.content.Context

/**
 * Shows the page's alert dialog with one button per name; a click is handed to the presenter.
 */
internal class AlertDialogView {
    /**
     * lateinit, so setPresenter must run before any button is clicked, or the click throws.
     */
    private lateinit var presenter: AlertDialogPresenter
    var dialog: android.app.AlertDialog? = null
        private set

    fun setPresenter(presenter: AlertDialogPresenter) {
        this.presenter = presenter
    }

    fun presentDialog(context: Context, title: String?, message: String?, buttonNames: List<String>) {
        // Any dialog still open is dismissed first, so at most one is showing.
        dialog?.dismiss()
        dialog = android.app.AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .create()
            .also { alert ->
                // The builder has three button slots; a list of names takes one slot each, in order.
                val slots = listOf(
                    android.app.AlertDialog.BUTTON_POSITIVE,
                    android.app.AlertDialog.BUTTON_NEGATIVE,
                    android.app.AlertDialog.BUTTON_NEUTRAL
                )
                // Names after the third are dropped; for example, four names give three buttons.
                buttonNames.take(slots.size).forEachIndexed { index, name ->
                    alert.setButton(slots[index], name) { _, _ -> presenter.dispatchButtonAction(name) }
                }
                alert.show()
            }
    }
}
