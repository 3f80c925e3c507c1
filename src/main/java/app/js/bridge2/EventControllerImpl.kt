package app.js.bridge2

import android.webkit.URLUtil
import app.image.cache.ErrorType
import app.ad.component.JsEngine
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.network.NetworkResponse
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import kotlin.coroutines.CoroutineContext

class EventControllerImpl(
    private val jsEngine: JsEngine,
    private val distributorId: String,
    private val userId: String,
    private val baseParameters: ParameterCollectorIf,
    private val clientErrorController: ClientErrorControllerIf,
    val networkController: NetworkController,
    private val threadAssert: ThreadAssert
) : EventController, CoroutineScope {
    /**
     * A SupervisorJob keeps one failed launch from cancelling the other launched calls or the
     * scope. Every launch runs on the main thread.
     */
    private val supervisorJob = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = supervisorJob + Dispatchers.Main

    /**
     * Exposes this object to page scripts as HYPRNativeEventController.
     */
    init {
        jsEngine.addJsInterface(this, "HYPRNativeEventController")
    }

    /**
     * These are defaults. The set…Endpoint methods replace them, but only with URLs that pass
     * URLUtil.isValidUrl.
     */
    private var completionUrl = "${HyprMXProperties.baseUrl}/offer_completion/complete"
    var sharingUrl = "${HyprMXProperties.baseUrl}/sharings"
    private var viewingUrl = "${HyprMXProperties.baseUrl}/viewings"

    /**
     * Report an invalid endpoint
     *
     * @param endpoint that was set to where requests should go
     */
    fun reportInvalidEndpoint(endpoint: String) {
        // Reporting does not change any stored endpoint.
        clientErrorController.sendClientError(
            ErrorType.HYPRErrorInvalidEndpoint, "Invalid Endpoint: $endpoint",
            4
        )
    }

    /**
     * Sends a request to declare that the user has completed the viewing of the ad.
     */
    suspend fun sendCompletionRequest(
        baseUrl: String,
        rewardToken: String,
        customParameter: String,
        viewingId: String
    ): CompletionResult {
        // This failure is kept when the response is a Success whose code is not successful. Only
        // the Failure branch and the catch replace it.
        var result = CompletionResult.Failure(
            code = 0,
            message = "Error sending completion request"
        )
        try {
            val json = baseParameters.getParameters()
            json.put("uid", userId)
            json.put("reward_token", rewardToken)
            json.put("token", customParameter)
            json.put("viewing_id", viewingId)
            val body = json.toString()

            // completionUrl is read when the request is made, so the latest accepted endpoint
            // applies.
            when (val response = networkController.postRequest(completionUrl, body)) {
                is NetworkResponse.Success -> {
                    if (response.isResponseCodeSuccessful()) {
                        // A 202 still counts as completion, but it is also reported as a client
                        // error.
                        if (response.code == HttpURLConnection.HTTP_ACCEPTED) {
                            clientErrorController.sendClientError(
                                ErrorType.HYPRErrorTypePostOfferQuestionsNotSupported,
                                "202 response from offer completion request.",
                                5
                            )
                        }
                        return CompletionResult.Success
                    }
                }
                is NetworkResponse.Failure -> {
                    result = CompletionResult.Failure(
                        code = response.code,
                        message = "Failed to make http request. response: ${response.errorMessage}"
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception, including errors building the JSON, becomes a Failure with code 0.
            result = CompletionResult.Failure(
                code = 0,
                message = "Error sending completion request: ${e.message}"
            )
        }
        // Only failures reach this point, because success returns early.
        HyprMXLog.d(result.message)
        return result
    }

    /**
     * Passes a web traffic visit event to the JS event controller.
     *
     * @param url the url the user visited
     * @param viewingId id of the current viewing
     */
    override fun sendWebTrafficVisit(url: String, viewingId: String) {
        // JSONObject.quote turns each value into a JavaScript string literal, so quotes in it
        // cannot end the call expression.
        launch {
            jsEngine.evaluateJs(
                "HYPREventController.sendWebTrafficVisitEvent(${JSONObject.quote(url)}, ${JSONObject.quote(viewingId)})"
            )
        }
    }

    /**
     * Sends a duration update to the server
     *
     * @param token token of the viewing
     * @param viewingId id of the viewing, appended to the duration update endpoint
     * @param duration duration of the viewing
     */
    override fun sendDurationUpdate(token: String, viewingId: String, duration: String) {
        // Callers must be on the main thread.
        threadAssert.runningOnMainThread()
        val jsonBody = JSONObject()
        try {
            jsonBody.put("duration", duration)
            jsonBody.put("distributorid", distributorId)
            jsonBody.put("uid", userId)
            jsonBody.put("token", token)
            // The id is added as a path segment. For example, ".../viewings" with id "42" gives
            // ".../viewings/42".
            launch {
                networkController.putRequest("$viewingUrl/$viewingId", jsonBody.toString())
            }
        } catch (e: JSONException) {
            // Only literal keys and string values are put, so a JSONException is not expected
            // here.
            threadAssert.shouldNeverBeCalled(e.message)
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error sending duration updates: ${e.message}")
        }
    }

    /**
     * Passes a web traffic time spent event to the JS event controller.
     *
     * @param url where the user was
     * @param data the time spent data
     */
    override fun sendWebTrafficTimeSpent(url: String, data: JSONObject) {
        launch {
            // data is sent as a quoted string, so the script receives JSON text rather than an
            // object.
            jsEngine.evaluateJs(
                "HYPREventController.sendWebTrafficTimeSpent(${JSONObject.quote(url)}, ${JSONObject.quote(data.toString())})"
            )
        }
    }

    /**
     * Passes the pixel tracking events to the JS event controller.
     * @param imageTagsToFire the list of urls that should be fired for the event
     */
    override fun sendPixelTrackingEvents(imageTagsToFire: String) {
        launch {
            jsEngine.evaluateJs(
                "HYPREventController.sendPixelTrackingEvents(${JSONObject.quote(imageTagsToFire)})"
            )
        }
    }

    /**
     * Sets the endpoint to send completion events to; an invalid url is reported instead.
     *
     * @param completionEndpoint completion event will be sent to this endpoint
     */
    override fun setCompletionEndpoint(completionEndpoint: String) {
        // When the URL is invalid, the previous completionUrl stays in use.
        if (URLUtil.isValidUrl(completionEndpoint)) {
            completionUrl = completionEndpoint
        } else {
            reportInvalidEndpoint(completionEndpoint)
        }
    }

    /**
     * Sets the endpoint to send duration update events to; an invalid url is reported instead.
     *
     * @param durationUpdateEndpoint viewing duration events will be sent to this endpoint
     */
    override fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        if (URLUtil.isValidUrl(durationUpdateEndpoint)) {
            viewingUrl = durationUpdateEndpoint
        } else {
            reportInvalidEndpoint(durationUpdateEndpoint)
        }
    }

    /**
     * Sets the endpoint to send sharing events to; an invalid url is reported instead.
     *
     * @param sharingEndpoint sharing events will be sent to this endpoint
     */
    override fun setSharingEndpoint(sharingEndpoint: String) {
        if (URLUtil.isValidUrl(sharingEndpoint)) {
            sharingUrl = sharingEndpoint
        } else {
            reportInvalidEndpoint(sharingEndpoint)
        }
    }
}
