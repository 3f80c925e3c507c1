package app.js.bridge2

import android.webkit.JavascriptInterface
import android.webkit.URLUtil

import app.ad.component.JsEngine
import app.image.cache.ErrorType
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import org.json.JSONException

/**
 * Minimum severity that is sent. Errors with a lower severity are only logged.
 */
private const val DEFAULT_SEVERITY_LEVEL = 3

/**
 * The [ClientErrorController] is the controller responsible for reporting errors from the [JsEngine].
 */
internal class ClientErrorController(
    private var errorReportingEndpoint: String = HyprMXProperties.baseUrl + "/client_error_captures",
    private var severityLevel: Int = DEFAULT_SEVERITY_LEVEL,
    private val queryParams: ParameterCollectorIf,
    jsEngine: JsEngine,
    private val networkController: NetworkController,
    private val assert: ThreadAssert,
    scope: CoroutineScope
) : ClientErrorControllerIf, ClientErrorControllerIf.JsInterface, CoroutineScope {

    // coroutine context for this controller
    private val scope = scope + CoroutineName("ClientErrorController")
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    init {
        // JavaScript reaches this object under the name HYPRErrorController.
        jsEngine.addJsInterface(this, "HYPRErrorController")
    }

    /**
     * Send a client error capture.
     *
     * @param hyprMXErrorType The [ErrorType] for the error that occurred.
     * @param errorMessage The message for the error.
     * @param severity The error severity level.
     */
    override fun sendClientError(hyprMXErrorType: ErrorType, errorMessage: String, severity: Int) {
        launch {
            HyprMXLog.d(
                """
            Client Error Capture:
                type: $hyprMXErrorType
                message: $errorMessage
                severity: $severity
        """
            )
            // The threshold is read when the coroutine runs, not when the error was raised. A
            // level of 3 sends severities 3 and above.
            if (severity < severityLevel) return@launch // severity filter
            try {
                val requestParams = queryParams.getParameters()
                requestParams.apply {
                    put("errorMessage", errorMessage)
                    // The type is sent as its enum position, so reordering ErrorType changes the
                    // reported key.
                    put("errorTypeKey", hyprMXErrorType.ordinal.toString())
                    // Everything logged so far is attached to each report.
                    put("value", HyprMXLog.getLoggedMessages())
                }
                val response = networkController.postRequest(errorReportingEndpoint, requestParams.toString())
                if (response.isResponseCodeSuccessful()) {
                    HyprMXLog.d("Successfully sent client error captures")
                }
            } catch (e: JSONException) {
                // Only JSONException is handled here. Network or other failures propagate to the
                // scope.
                assert.shouldNeverBeCalled(e.message)
            }
        }
    }

    /**
     * Sends client error captures from JavaScript.
     *
     * @param validationErrorCollection
     * @param errorMessage: Error message string.
     * @param severity Integer: Severity level of the error.
     */
    @JavascriptInterface
    override fun sendClientErrorCapture(validationErrorCollection: String, errorType: String, errorMessage: String, severity: Int) {
        launch {
            sendClientError(ErrorType.HYPRErrorTypeJsonValidation, errorMessage, severity)
        }
    }

    /**
     * Configures the endpoint and severity level from JavaScript.
     *
     * @param errorReportingEndpoint Sets the URL to send any future errors from the SDK.
     * @param errorSeverityLevel Sets the lowest severity level that will be reported and sent to the endpoint.
     */
    @JavascriptInterface
    override fun setErrorConfiguration(errorReportingEndpoint: String, errorSeverityLevel: Int) {
        // The level is updated even when the endpoint is rejected.
        this.severityLevel = errorSeverityLevel
        if (URLUtil.isValidUrl(errorReportingEndpoint)) {
            this.errorReportingEndpoint = errorReportingEndpoint
        } else {
            val message = "Invalid Endpoint: $errorReportingEndpoint"
            launch {
                // communicate the error back to the server through current configured endpoint
                sendClientError(ErrorType.HYPRErrorInvalidEndpoint, message, 4)
            }
        }
    }
}
