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
        val dateSetListener = HyprMXRequiredInformationActivity.b.a(
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                // Clearing first resets every field that set(year, month, day) leaves untouched,
                // so the formatted date does not depend on earlier state.
                HyprMXRequiredInformationActivity.a(activity).clear()
                HyprMXRequiredInformationActivity.a(activity).set(year, monthOfYear, dayOfMonth)
                // Locale.US keeps the yyyy-MM-dd digits ASCII on any device locale; monthOfYear is
                // zero-based, so March arrives as 2 but prints as 03.
                dateText.setText(sdf.format(HyprMXRequiredInformationActivity.a(activity).time))
                // Saved values become the initial selection the next time the picker opens.
                HyprMXRequiredInformationActivity.b(activity).a = year
                HyprMXRequiredInformationActivity.b(activity).b = monthOfYear
                HyprMXRequiredInformationActivity.b(activity).c = dayOfMonth
            }
        )

        activity.o = DatePickerDialog(
            activity,
            dateSetListener,
            HyprMXRequiredInformationActivity.b(activity).a,
            HyprMXRequiredInformationActivity.b(activity).b,
            HyprMXRequiredInformationActivity.b(activity).c
        )
        activity.o!!.setTitle(titleProvider.title)

        // The dialog is still created, stored and given its attach listener when the activity is
        // finishing; only show() is skipped.
        if (!activity.isFinishing) {
            activity.o!!.show()
        }
        activity.o!!.window!!.decorView.viewTreeObserver.addOnWindowAttachListener(
            RequiredInfoWindowListener(dateSetListener)
        )
    }
}
