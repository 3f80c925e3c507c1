/*
 * Exposes ad request parameters to JavaScript running in the engine. The object registers itself
 * as a JS interface when constructed. Each callback-style method launches a coroutine, reads one
 * of the injected parameter collectors, and replies by evaluating "callback(args, json)" in the
 * engine. Those replies arrive after the JS call has already returned; only the power-save query
 * answers directly.
 */
package app.js.bridge2

import android.webkit.JavascriptInterface
import app.ad.component.JsEngine
import app.cache.parameters.AdParameterCollector
import app.cache.parameters.CacheAdParameterCollector
import app.powersave.PowerSaveModeListener
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject

class ParameterController(
    private val jsEngine: JsEngine,
    private val baseParameters: ParameterCollectorIf,
    private val vastParameters: ParameterCollectorIf,
    private val preloadedMraidParameters: ParameterCollectorIf,
    private val preloadedVastCache: AdParameterCollector,
    private val powerSaveModeListener: PowerSaveModeListener,
    scope: CoroutineScope
) : ExtendedJsInterface, CoroutineScope {
    /**
     * Adds a name to the given scope so launched jobs are labelled; coroutineContext delegates
     * here, so every launch below runs and is cancelled with the caller's scope.
     */
    private val scope = scope + CoroutineName("ParameterControllerImpl")
    override val coroutineContext: CoroutineContext
        get() = this.scope.coroutineContext
    
    // Without a placement the VAST parameters are used, otherwise the cached ones for that placement
    suspend fun loadParameters(placement: String?): JSONObject = if (placement.isNullOrEmpty()) {
        vastParameters.getParameters()
    } else {
        (preloadedVastCache as CacheAdParameterCollector).collectPlacementParameters(placement)
    }
    
    suspend fun getPreloadedMraidParameters(): JSONObject = preloadedMraidParameters.getParameters()
    
    @JavascriptInterface
    override fun getCacheParams(id: String, placementName: String?, callback: String) {
        // The JS call returns at once; for id "a1" and callback "cb" the engine later evaluates
        // cb("a1", {merged params}), with quote turning the id into an escaped JS string literal.
        launch {
            // Combine the placement parameters and the preloaded MRAID parameters into one object
            val json = JSONObject().also {
                DispatchResult.merge(it, loadParameters(placementName))
                DispatchResult.merge(it, getPreloadedMraidParameters())
            }
            
            loadParameters(placementName).also(::println)
            getPreloadedMraidParameters().also(::println)
            
            (callback + "(${JSONObject.quote(id)}, $json)")
                .also { jsEngine.evaluateJs(it) }
        }
    }
    
    @JavascriptInterface
    override fun getCatalogFrameParams(placementName: String, callback: String) {
        launch {
            // For placement "main" this evaluates cb("main", {base params}); the parameters object
            // is spliced in as its JSON text.
            jsEngine.evaluateJs(
                callback +
                    "(" +
                    JSONObject.quote(placementName) +
                    ", " +
                    baseParameters.getParameters() +
                    ")"
            )
        }
    }
    
    @JavascriptInterface
    override fun getErrorParams(errorAsString: String, callback: String) {
        launch {
            // Same reply shape as the catalog frame call, with the quoted error string in the
            // placement's position.
            jsEngine.evaluateJs(
                callback +
                        "(" +
                        JSONObject.quote(errorAsString) +
                        ", " +
                        baseParameters.getParameters() +
                        ")"
            )
        }
    }
    
    @JavascriptInterface
    override fun getIsLowPowerEnabled() = powerSaveModeListener.isPowerSaveModeEnabled
    
    @JavascriptInterface
    override fun getTrackingParams(placement: String, trackingURL: String, callback: String) {
        launch {
            // Two quoted strings precede the parameters, giving callback(placement, trackingURL,
            // params).
            jsEngine.evaluateJs(
                callback + '(' + JSONObject.quote(placement) + ", " + JSONObject.quote(trackingURL) + ", " +
                    baseParameters.getParameters()
                            + ')'
            )
        }
    }
    
    init {
        // Runs after the property initialisers above, so the scope and collectors are set before
        // JS can reach this object.
        jsEngine.addJsInterface(this, "HYPRRequestParamListener")
    }
}
