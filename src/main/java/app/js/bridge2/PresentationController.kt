package app.js.bridge2

import app.ad.component.JsEngine

import com.hyprmx.android.sdk.analytics.AdClosedAction
import com.hyprmx.android.sdk.analytics.AdProgressState
import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * The [PresentationController] forwards ad progress and ad closed events to the JS presentation controller.
 */
internal class PresentationController(
    private val jsEngine: JsEngine,
    private val distributorID: String,
    private val userID: String,
    private val offerType: String,
    private val JS_NAME: String = "HYPRPresentationController"
) : AdController {

    private var viewingId: String? = null
    /**
     * Once set, a second close is refused and all later progress states are dropped.
     */
    private var adClosedSent = false

    /**
     * Updates the JS layer with how the ad was closed.
     */
    override suspend fun onAdClosed(adClosedAction: AdClosedAction) {
        HyprMXLog.d("updateAdClosedAction - ${adClosedAction.value}")
        if (adClosedSent) {
            HyprMXLog.e("Ad closed tracking already sent for viewing id: $viewingId")
            return
        }

        // Marked as sent even with no viewing id, so a close before tracking starts is never
        // forwarded later.
        adClosedSent = true

        // A missing viewing id means we are in an invalid state and should ignore the ad close
        viewingId?.let { id ->
            val jsString = "$JS_NAME.updateAdClosedAction('${adClosedAction.value}', '$id')"
            jsEngine.evaluateJs(jsString)
        }

    }

    /**
     * Updates the JS layer with the ad's progress state.
     */
    override suspend fun onAdProgressState(adProgressState: AdProgressState) {
        if (adClosedSent) {
            HyprMXLog.d("Ad progress state change ($adProgressState) received after ad finished. Ignoring.")
            return
        }

        viewingId?.let {
            HyprMXLog.d("updateAdProgressState - ${adProgressState.value}")
            val jsString = "$JS_NAME.updateAdProgressState('${adProgressState.value}', '$it')"
            jsEngine.evaluateJs(jsString)
            // Returning here skips the "Ignore" log below, which is only reached without a viewing
            // id.
            return
        }

        // if we don't have a viewingId, we can't send progress state
        HyprMXLog.d("Ignore updateAdProgressState - ${adProgressState.value}")
    }

    override suspend fun startAdProgressTracking(viewingId: String) {
        HyprMXLog.d("startAdProgressTracking - $offerType - $viewingId")
        // Stored before the JS call so that progress and close events from now on carry this id.
        this.viewingId = viewingId
        // A JavaScript object literal with single-quoted values, evaluated directly as script
        // rather than parsed as JSON.
        val params = """
      { 'viewingID': '$viewingId',
        'distributorID': '$distributorID',
        'userID': '$userID', 
        'offerType':'$offerType' } 
      """.trimIndent()
        jsEngine.evaluateJs("$JS_NAME.startAdProgressTracking($params)")
    }
}
