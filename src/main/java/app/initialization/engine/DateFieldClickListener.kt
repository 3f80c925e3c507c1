package app.initialization.engine

import android.app.DatePickerDialog
import android.view.View
import android.widget.EditText
import app.offer.model.RequiredInfo
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A click listener to handle opening the date picker.
 *
 * @property activity The activity to use for the context, and to call
 * the callback listener.
 * @property dateText The EditText whose click event will trigger the date picker.
 * @property titleProvider Used to retrieve the title of the date picker.
 */
internal class DateFieldClickListener(
    private val activity: HyprMXRequiredInformationActivity,
    private val dateText: EditText,
    private val titleProvider: RequiredInfo
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The wrapped listener is passed both to the dialog and to the window-attach listener
        // below, so both refer to one instance.
        val dateSetListener = HyprMXRequiredInformationActivity.DetachableDateSetListener.wrap(
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                // Clearing first resets every field that set(year, month, day) leaves untouched,
                // so the formatted date does not depend on earlier state.
                HyprMXRequiredInformationActivity.calendar(activity).clear()
                HyprMXRequiredInformationActivity.calendar(activity).set(year, monthOfYear, dayOfMonth)
                // Locale.US keeps the yyyy-MM-dd digits ASCII on any device locale; monthOfYear is
                // zero-based, so March arrives as 2 but prints as 03.
                dateText.setText(sdf.format(HyprMXRequiredInformationActivity.calendar(activity).time))
                // Saved values become the initial selection the next time the picker opens.
                HyprMXRequiredInformationActivity.pickedDate(activity).year = year
                HyprMXRequiredInformationActivity.pickedDate(activity).month = monthOfYear
                HyprMXRequiredInformationActivity.pickedDate(activity).day = dayOfMonth
            }
        )

        activity.datePicker = DatePickerDialog(
            activity,
            dateSetListener,
            HyprMXRequiredInformationActivity.pickedDate(activity).year,
            HyprMXRequiredInformationActivity.pickedDate(activity).month,
            HyprMXRequiredInformationActivity.pickedDate(activity).day
        )
        activity.datePicker!!.setTitle(titleProvider.title)

        // The dialog is still created, stored and given its attach listener when the activity is
        // finishing; only show() is skipped.
        if (!activity.isFinishing) {
            activity.datePicker!!.show()
        }
        activity.datePicker!!.window!!.decorView.viewTreeObserver.addOnWindowAttachListener(
            RequiredInfoWindowListener(dateSetListener)
        )
    }
}
