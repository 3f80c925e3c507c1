/*
 * Runs SDK initialization by driving a JavaScript controller and suspending until that script
 * reports back. initialize stores the caller's continuation and evaluates script that creates the
 * JS controller. The script then calls the @JavascriptInterface methods exposed as
 * HYPRInitListener. Result callbacks funnel into completeInitialization, which resumes the stored
 * continuation once. Configuration callbacks forward values to the delegator. sendUpgradeFailure
 * reuses that JS controller to await a second result.
 */
package app.initialization

import app.cache.parameters.DeviceInfoParameterCollector
import app.ad.component.JsEngine
import app.ad.component.JsLifecycleListener
import app.image.cache.ErrorType

import android.content.Context
import android.webkit.JavascriptInterface

import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties

import java.net.URL

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import org.json.JSONObject

internal class InitializationController(private val jsEngine: JsEngine,
                                        private val platformData: DeviceInfoParameterCollector,
                                        private val errorCaptureController: ClientErrorControllerIf,
                                        private val context: Context,
                                        scope: CoroutineScope,
                                        assert: ThreadAssert) : InitializationEvents, InitializationEvents.JsBridgeListener, JsLifecycleListener, CoroutineScope {

    /**
     * coroutineContext below exposes this named scope, so every plain launch in this class runs in
     * it.
     */
    private val scope = scope + CoroutineName("InitializationController")
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    /**
     * Set by initialize; the JS configuration callbacks read it, so one arriving before initialize
     * would throw on the lateinit access.
     */
    private lateinit var initializationDelegator: InitializationDelegator
    /**
     * Pending caller of initialize or sendUpgradeFailure; null once a result is delivered.
     */
    private var continuation: Continuation<InitializationResult>? = null

    init {
        jsEngine.addJsInterface(this, "HYPRInitListener")
    }

    override suspend fun initialize(initializationDelegator: InitializationDelegator, parameterCollector: ParameterCollectorIf): InitializationResult = suspendCoroutine { cont ->
        this.initializationDelegator = initializationDelegator
        continuation = cont
        // A base URL with port 8080 yields host:8080; a URL without an explicit port reports -1
        // and yields only the host.
        val hostAndPort = URL(HyprMXProperties.baseUrl).let {
            if (it.port != -1) "${it.host}:${it.port}" else it.host
        }

        jsEngine.addListener(this)
        // Evaluation is launched, not awaited, so the coroutine stays suspended until a JS
        // callback completes it.
        launch {
            jsEngine.evaluateJs("""
          const HYPRInitializationController = new InitializationController("${hostAndPort}");
          HYPRInitializationController.initialize(${parameterCollector.getParameters()});
          """)
        }
    }

    /**
     * Relies on initialize having already defined HYPRInitializationController in the engine.
     */
    override suspend fun sendUpgradeFailure(error: String): InitializationResult = suspendCoroutine {
        HyprMXLog.e(error)
        continuation = it
        errorCaptureController.sendClientError(ErrorType.HYPRErrorTypeSDKInternalError, error, 4)
        launch {
            // JSONObject.quote makes the error a quoted, escaped literal, so quotes or backslashes
            // in it cannot break the script.
            jsEngine.evaluateJs("HYPRInitializationController.javascriptUpgradeFailed(${JSONObject.quote(error)});")
        }
                  }

    /**
     * The continuation is cleared before resuming, so any later or reentrant call finds null and
     * is reported as an internal error naming the result class.
     */
    internal fun completeInitialization(result: InitializationResult) {
        continuation?.let {
            continuation = null
            it.resume(result)
            jsEngine.removeListener(this)
        } ?: errorCaptureController.sendClientError(ErrorType.HYPRErrorTypeSDKInternalError, "Initialization received complete already. Ignoring ${result::class.java.simpleName}", 4)
    }

    override fun onInitializationError(error: String) = completeInitialization(
            InitializationResult.Failure(error)
          )

    @JavascriptInterface
    fun initializationFailed(error: String) {
        // Any occurrence of 406 in the message gives Incompatible; other messages, such as a
        // timeout, give Failure.
        if (error.contains("406")) {
            completeInitialization(InitializationResult.Incompatible)
        } else {
            completeInitialization(
              InitializationResult.Failure(error)
            )
        }
    }

    @JavascriptInterface
    fun initializationSuccessWithPlacements(placementsJsonString: String, jsVersion: Int) {
        // Recorded before completing, so the version is already set when the waiting caller
        // resumes.
        platformData.mobileJsVersion = jsVersion
        completeInitialization(InitializationResult.Success(placementsJsonString))
    }

    @JavascriptInterface
    fun initializeOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String) {
        // Configuration callbacks never complete initialization; each hands its value to a new
        // coroutine.
        launch { initializationDelegator.initializeOMSDK(omSdkUrl, omPartnerName, omApiVersion) }
    }

    @JavascriptInterface
    fun setCompletionEndpoint(completionEndpoint: String) {
        launch { initializationDelegator.setCompletionEndpoint(completionEndpoint) }
    }

    @JavascriptInterface
    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        launch { initializationDelegator.setDurationUpdateEndpoint(durationUpdateEndpoint) }
    }

    @JavascriptInterface
    fun setEnableAllLogs(enable: Boolean) {
        launch { HyprMXLog.setAllLoggingEnabled(context, enable) }
    }

    @JavascriptInterface
    fun setSharingEndpoint(sharingEndpoint: String) {
        launch { initializationDelegator.setSharingEndpoint(sharingEndpoint) }
    }

    @JavascriptInterface
    fun updateJavascript(url: String, version: Int, timeout: Int) {
        HyprMXLog.d("updateJavascript to version $version")
        // Ends the current wait with the script URL, version and timeout for the caller to act on.
        completeInitialization(
          InitializationResult.JsUpdate(
            url,
            version,
            timeout
          )
        )
    }
}
