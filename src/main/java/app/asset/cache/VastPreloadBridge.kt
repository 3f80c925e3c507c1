package app.asset.cache

import android.content.Context
import android.util.DisplayMetrics
import android.webkit.JavascriptInterface
import app.ad.component.JsEngine
import app.image.cache.FetchResult
import app.image.cache.ImageSource
import app.offer.model.MraidOffer
import app.offer.model.Offer
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

private const val CACHE_ASSET_JS_NAME = "HYPRCacheListener"

/** Pixels to density-independent pixels, the viewport unit of the script's preload controller. */
private fun Int.convertPixels(context: Context): Int =
    (this / context.resources.displayMetrics.density).toInt()

internal class VastPreloadBridge constructor(
    private val jsEngine: JsEngine,
    private val clientErrorController: ClientErrorControllerIf,
    private val cacheController: CacheController,
    private val mraidController: MraidController,
    private val imageCacheManager: ImageSource,
    applicationContext: Context,
    displayMetrics: DisplayMetrics = applicationContext.resources.displayMetrics,
    private val viewportWidth: Int = displayMetrics.widthPixels.convertPixels(applicationContext),
    private val viewportHeight: Int = displayMetrics.heightPixels.convertPixels(applicationContext),
    private val coroutineScope: CoroutineScope
) : VastBridge, CoroutineScope {

    init {
        // Registered during construction, so the interface name is available before any script
        // calls into it.
        jsEngine.addJsInterface(this, CACHE_ASSET_JS_NAME)
    }

    /**
     * All launches use the supplied scope, so cancelling that scope also cancels pending cache
     * work.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    /**
     * @param adId The id that will be used to tie the cached asset to an Ad.
     * @param assetURL The asset url to be cached.
     * @param cancelExisting True if the listener should cancel any existing downloads for the
     *                       Ad, false otherwise.
     * Notifies the caching engine of an asset to cache.
     */
    @JavascriptInterface
    override fun cacheVastAssetForOffer(adId: String, assetURL: String, cancelExisting: Boolean) {
        HyprMXLog.d("cacheVastAssetForOffer adId=$adId cancelExistingDownloads=$cancelExisting")

        launch {
            // Cancelling runs before the new download starts in the same coroutine, so the asset
            // queued below is not itself cancelled.
            if (cancelExisting) {
                cacheController.cancelDownloads(adId)
            }

            cacheController.cacheAsset(assetURL, adId)
        }
    }

    /**
     * @param adState The data received as a json from the asset loader.
     * @param adId The id of the ad which corresponds to this asset.
     * This function will called from the js interface when vast asset loader has finished a
     * download.
     */
    @JavascriptInterface
    override fun commitVastOffer(adState: String, adId: String) {
        HyprMXLog.d("commitVastOffer offerState=$adState adId=$adId")

        launch {
            // The ad entry is saved before the asset entry, and the same state JSON updates both.
            val adCacheEntity = cacheController.findAd(adId)
            adCacheEntity.updateFromJson(adState)
            cacheController.saveAd(adId, adCacheEntity)

            // Without a media asset URL, only the ad entry is updated.
            val assetUrl = adCacheEntity.mediaAssetURL ?: return@launch

            val assetCacheEntity = cacheController.findAsset(assetUrl)
            assetCacheEntity.updateFromJson(adState)
            cacheController.saveAsset(assetUrl, assetCacheEntity)
        }
    }

    /**
     * Resets the VAST cache on the IO dispatcher, blocking until it is done.
     */
    @JavascriptInterface
    override fun resetVastCache(): Boolean {
        HyprMXLog.d("resetVastCache")

        // Blocks the calling JavaScript bridge thread until the reset finishes on the IO
        // dispatcher, so the result reaches the script synchronously.
        return runBlocking(Dispatchers.IO) {
            cacheController.reset()
        }
    }

    /**
     * @param portraitUrl The URL to the image (in the client's portrait orientation).
     * @param height The height needed for this image.
     * @param width The width needed for this image.
     * This function is called from the js interface in order to preload a certain image.
     */
    @JavascriptInterface
    override fun preloadPortraitImage(
        portraitUrl: String,
        height: Int,
        width: Int,
        fillScreenWidth: Boolean) {
        launch {
            imageCacheManager.preload(portraitUrl)
        }
    }

    @JavascriptInterface
    override fun preloadUIImage(
        url: String, height: Int, width: Int, scale: Float, tiled: Boolean, x: Int, y: Int
    ) {
        launch {
            imageCacheManager.preload(url)
        }
    }

    /**
     * Creates the preload controller in the JS engine with the viewport size.
     */
    fun initPreloadController() {
        launch {
            // The viewport size is fixed when this object is constructed and is not recomputed
            // here.
            val scriptBody = "const HYPRPreloadController = " +
                    "new PreloadController($viewportWidth, $viewportHeight);"
            jsEngine.evaluateJs(scriptBody)
        }
    }

    /**
     * @param adId The id(s) of the Ad(s) to be removed.
     * This function is called from the js interface when an offer needs to be removed.
     */
    @JavascriptInterface
    override fun removeVastOffer(adId: String) {
        launch {
            cacheController.removeAd(adId)
        }
    }

    @JavascriptInterface
    override fun retrieveVastOffer(adToPreload: String) {
        launch {
            // An offer that is not JSON or has no "id" is logged and nothing is saved or sent back.
            val jsonOffer: JSONObject
            val adId: String
            try {
                jsonOffer = JSONObject(adToPreload)
                adId = jsonOffer.getString("id")
            } catch (e: JSONException) {
                HyprMXLog.e("Unable to parse the VAST offer to retrieve", e)
                return@launch
            }
            val adCacheEntity = cacheController.findAd(adId)
            val vastTagUrl = jsonOffer.optString("vast_tag_url")
            // optString yields an empty string when the key is absent, so a missing tag never
            // clears a stored URL; an unchanged URL is not saved again.
            if (vastTagUrl.isNotEmpty() && vastTagUrl != adCacheEntity.url) {
                adCacheEntity.url = vastTagUrl
                cacheController.saveAd(adId, adCacheEntity)
            }
            val adCacheEntityJson = adCacheEntity.toJSONString()
            checkCachedVastOffer(jsonOffer, adCacheEntityJson)
        }
    }

    @JavascriptInterface
    override fun onMraidOfferToPreload(
        adJSONString: String,
        placementName: String,
        placementUniqueKey: Long,
        catalogFrameParams: String
    ) {
        launch {
            val offerParseResult = Offer.parse(adJSONString, true, clientErrorController)

            // Parse failures are dropped without further handling here.
            if (offerParseResult is FetchResult.ParseSuccess) {
                val offer = offerParseResult.value as MraidOffer
                // Offers with a non-positive webview timeout or no markup are not preloaded.
                if (offer.offer.webviewTimeout <= 0 || offer.url == null) {
                    return@launch
                }
                val preloadedAd =
                    mraidController.findByPlacementId(placementUniqueKey)
                val newPreloadedAd =
                    mraidController.preloadMraid(offer, placementName, placementUniqueKey, preloadedAd)

                mraidController.loadOfferIntoWebView(offer, placementName, catalogFrameParams, newPreloadedAd)
            }
        }
    }

    private fun checkCachedVastOffer(jsOffer: JSONObject, directive: String) {
        launch {
            // Both values are spliced in as JSON literals; this relies on HYPRPreloadController
            // having been defined by initPreloadController first.
            val scriptBody = "HYPRPreloadController.cachedVastOfferWithDirective($jsOffer, $directive)"
            jsEngine.evaluateJs(scriptBody)
        }
    }
}
