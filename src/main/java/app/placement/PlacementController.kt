/*
 * Keeps the app's placements in sync with a JavaScript placement controller that runs in a
 * JsEngine. dispatchEventWithPayload takes the placement list as a JSON array and merges it, by
 * name, into the shared placements set. It then defines HYPRPlacementController in the engine,
 * which the loadAd script built by dispatchEvent calls into. The engine calls back through the
 * HYPRPlacementListener interface registered at construction. Each callback moves to the main
 * scope, looks up the placement or creates an INVALID one, updates adAvailable and notifies its
 * listener.
 */
package app.placement

import app.ad.component.JsEngine
import app.cache.parameters.CompositeParameterCollector
import app.cache.parameters.RequestContextParameterCollector
import android.webkit.JavascriptInterface

import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.HyprMXLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.json.JSONArray

import kotlin.coroutines.CoroutineContext

/**
 * A placement under a name the ad service does not give: its type is INVALID, so loadAd and showAd
 * answer its listener themselves and never reach the delegate.
 */
internal fun createPlacement(placementName: String): PresentationOptions =
    PresentationOptions(InvalidPlacementDelegate, 0, PlacementType.INVALID, placementName)

/**
 * Reached only if a placement keeps this delegate while its type is no longer INVALID; an INVALID
 * placement answers loadAd and showAd itself.
 */
private object InvalidPlacementDelegate : PresentationOptions.PlacementDelegate {
    override fun loadAd(placementName: String) = HyprMXLog.e("loadAd reached no delegate for $placementName")

    override fun showAd(placementName: String) = HyprMXLog.e("showAd reached no delegate for $placementName")
}

/**
 * A [PlacementController] is used for core [Placement] operations as defined by the API.
 */
internal class PlacementController(
    private val jsEngine: JsEngine,
    val queryParams: ParameterCollectorIf
) : CoroutineScope, PlacementBridge {

    companion object Factory {
        /**
         * Each array element is turned back into a JSON string and parsed by
         * PresentationOptions.create; malformed JSON throws. toSet does not merge entries that
         * share a name.
         */
        internal fun parsePlacements(placementDelegator: PresentationOptions.PlacementDelegate, placementsJsonString: String): Set<PresentationOptions> {
            val jsonPlacements = JSONArray(placementsJsonString)
            return (0 until jsonPlacements.length()).map {
                PresentationOptions.create(
                    placementDelegator,
                    jsonPlacements[it].toString()
                )
            }.toSet()
        }
    }

    private val scope = MainScope()

    /**
     * Built as a mutable set and mutated below through casts, so it is one live collection that
     * getPlacements also returns.
     */
    private val placements: Set<PresentationOptions> = mutableSetOf()

    override fun getPlacements(): Set<PresentationOptions> = placements

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    init {
        // After this runs, the engine's scripts can call the @JavascriptInterface methods below on
        // this instance.
        jsEngine.addJsInterface(this, "HYPRPlacementListener")
    }

    override fun dispatchEvent(placementName: String) {
        launch {
            // The caller's query parameters are combined with a request context named
            // inventoryCheck.
            val compositeParameterCollector = CompositeParameterCollector(
                queryParams,
                RequestContextParameterCollector("inventoryCheck")
            )
            // The name goes straight into a single-quoted JS string literal.
            jsEngine.evaluateJs(
                "HYPRPlacementController.loadAd('$placementName', ${compositeParameterCollector.getParameters()})"
            )
        }
    }

    override fun dispatchEventWithPayload(
        placementsJsonString: String,
        placementDelegator: PresentationOptions.PlacementDelegate
    ) {

        parsePlacements(placementDelegator, placementsJsonString).forEach { placement ->
            val internalPlacement = placements.find { it.name == placement.name }
            // Updating the existing object in place keeps any listener the app already set on it.
            // For example, a placement first made INVALID by getPlacement gains a real type, id
            // and delegate here.
            if (internalPlacement != null) {
                internalPlacement.type = placement.type
                internalPlacement.id = placement.id
                internalPlacement.placementDelegate = placementDelegator
            } else {
                (placements as MutableSet<PresentationOptions>).add(placement)
            }
        }

        // Runs after the Kotlin set is updated, on the main scope.
        launch {
            jsEngine.evaluateJs("var HYPRPlacementController = new PlacementController($placementsJsonString);")
        }
    }

    // A name that is not known yet gets a new placement, which is kept for later lookups.
    override fun getPlacement(placementName: String): Placement =
        placements.find { it.name == placementName } ?: createPlacement(placementName).also {
            (placements as MutableSet<PresentationOptions>).add(it)
        }

    @JavascriptInterface
    override fun onAdCleared(placementName: String) {
        // JS interface calls do not arrive on the main thread; launch moves the work onto the main
        // scope.
        launch {
            HyprMXLog.d("onAdCleared - $placementName")
            // The cast holds because every placement in the set, and each one createPlacement
            // makes, is a PresentationOptions; an unknown name gets a new INVALID placement.
            val placementInstance = getPlacement(placementName) as PresentationOptions
            placementInstance.adAvailable = false
        }
    }

    @JavascriptInterface
    override fun onAdExpired(placementName: String) {
        launch {
            HyprMXLog.d("onAdExpired - $placementName")
            val placementInstance = getPlacement(placementName) as PresentationOptions
            placementInstance.adAvailable = false
            placementInstance.listener?.onAdExpired(placementInstance)
        }
    }

    @JavascriptInterface
    override fun onLoadAdFailure(placementName: String, error: String) {
        launch {
            HyprMXLog.d("onLoadAdFailure - $error")
            val placementInstance = getPlacement(placementName) as PresentationOptions
            placementInstance.adAvailable = false
            placementInstance.listener?.onAdNotAvailable(placementInstance)
        }
    }

    @JavascriptInterface
    override fun onLoadAdSuccess(placementName: String, success: Boolean) {
        launch {
            val placementInstance = getPlacement(placementName) as PresentationOptions
            // A false result also clears an earlier true value.
            placementInstance.adAvailable = success

            if (success) {
                placementInstance.listener?.onAdAvailable(placementInstance)
            } else {
                placementInstance.listener?.onAdNotAvailable(placementInstance)
            }
        }
    }
}
