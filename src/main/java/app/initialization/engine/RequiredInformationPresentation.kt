/*
 * show builds the form and registers a reader in answers for each question as it makes that
 * question's field; submit later calls those readers. A reader gives null for an unanswered or
 * invalid field, which stops submission and shows errorView. Otherwise the answers go into a JSON
 * object keyed by question name and are handed to the NavigationHandler, and the activity
 * finishes; cancel hands over null instead.
 */
package app.initialization.engine

import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import app.cache.parameters.AdParameterCollector
import app.cache.parameters.DeviceInfoParameterCollector
import app.footer.FooterPresenter
import app.image.cache.ImageSource
import app.offer.model.DateInfo
import app.offer.model.NumberInfo
import app.offer.model.RequiredInfo
import app.offer.model.SingleSelectInfo
import app.offer.model.UiComponents
import com.hyprmx.android.R
import com.hyprmx.android.sdk.activity.FooterView
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import org.json.JSONObject
import presentation.NavigationHandler

/**
 * The required-information form: one field per question (a date picker, a choice, a number), and
 * submit, which hands the answers to the presentation once every one is valid.
 */
internal class RequiredInformationPresentation(
    private val activity: HyprMXRequiredInformationActivity,
    private val activityResultListener: NavigationHandler,
    private val imageCacheManager: ImageSource,
    platformData: DeviceInfoParameterCollector,
    preloadedVastData: AdParameterCollector,
    private val uiComponents: UiComponents,
    private val requiredInformation: List<RequiredInfo>,
) {
    /** Each question's answer as the user gave it, or null while unanswered. */
    private val answers = mutableMapOf<RequiredInfo, () -> String?>()

    /**
     * Hidden until a submit finds an unanswered question; it is added below all the fields.
     */
    private val errorView = TextView(activity).apply { visibility = View.GONE }

    fun show() {
        val form = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        form.addView(TextView(activity).apply {
            text = uiComponents.userInfoForm.title
            textSize = uiComponents.userInfoForm.titleSize.toFloat()
        })
        requiredInformation.forEach { info ->
            form.addView(TextView(activity).apply { text = info.title })
            form.addView(field(info))
        }
        form.addView(errorView)
        form.addView(Button(activity).apply {
            text = activity.getString(R.string.hyprmx_required_info_submit)
            setOnClickListener { submit() }
        })
        val footer = FooterView(activity)
        FooterPresenter(null, null, uiComponents.userInfoForm.footer, footer, false, imageCacheManager)
        form.addView(footer)
        activity.setContentView(ScrollView(activity).apply { addView(form) })
        activityResultListener.onShow()
    }

    /**
     * Questions of any other kind get a plain TextView and no reader, so submit counts them as
     * unanswered.
     */
    private fun field(info: RequiredInfo): View = when (info) {
        is DateInfo -> EditText(activity).apply {
            // Not focusable, so it cannot be typed into; a click goes to DateFieldClickListener
            // instead.
            isFocusable = false
            setOnClickListener(DateFieldClickListener(activity, this, info))
            answers[info] = { text.toString().ifEmpty { null } }
        }
        is SingleSelectInfo -> RadioGroup(activity).apply {
            info.options.forEach { option -> addView(RadioButton(activity).apply { text = option }) }
            // With no option chosen, checkedRadioButtonId is -1, so findViewById gives null and
            // the question stays unanswered.
            answers[info] = { findViewById<RadioButton>(checkedRadioButtonId)?.text?.toString() }
        }
        is NumberInfo -> EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = info.hint
            // Only a whole number within min..max inclusive counts. For example, with 18..99 both
            // "17" and "abc" give null, while "42" gives "42".
            answers[info] = { text.toString().toIntOrNull()?.takeIf { it in info.min..info.max }?.toString() }
        }
        else -> TextView(activity)
    }

    private fun submit() {
        // Questions are checked in order, and only the first missing one chooses the message.
        val missing = requiredInformation.firstOrNull { answers[it]?.invoke() == null }
        if (missing != null) {
            // A NumberInfo shows its own message; other kinds, or a NumberInfo without a message,
            // use the generic string.
            errorView.text = (missing as? NumberInfo)?.invalidAnswerMessage
                ?: activity.getString(R.string.hyprmx_required_info_invalid)
            errorView.visibility = View.VISIBLE
            return
        }
        val json = JSONObject()
        // The readers run again here, and each gives a value because the check above passed.
        requiredInformation.forEach { json.put(it.name, answers.getValue(it).invoke()) }
        activityResultListener.onRequiredInformation(json.toString())
        activity.finish()
    }

    /** The form was left without answers. */
    fun cancel() {
        activityResultListener.onRequiredInformation(null)
    }
}
