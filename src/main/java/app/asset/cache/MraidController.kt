package app.asset.cache

import android.content.Context

import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.utility.HyprMXLog

import app.offer.model.MraidOffer
import app.powersave.PowerSaveModeListener
import app.image.cache.ErrorType

/**
 * The controller that manages preloaded MRAID ads.
 *
 * @property applicationContext the Application Context.
 * @property mraidWebViews the Set with the preloaded views.
 * @property clientErrorController the client error controller to send pageReady timeout errors to SDK client
 */
class MraidController(
    private val applicationContext: Context,
    val mraidWebViews: MutableSet<PreloadedMraidAd> = mutableSetOf(),
    private val queryParams: ParameterCollectorIf,
    private val clientErrorController: ClientErrorControllerIf,
    private val powerSaveModeListener: PowerSaveModeListener,
    private val assert: ThreadAssert
) : PreloadedMraidAd.PreloadedWebViewListener {

    /**
     * Get a preloaded WebView by its placement id.
     *
     * @param placementId the placementId to get the ad info
     */
    fun findByPlacementId(placementId: Long): PreloadedMraidAd? {
        // Returns the first view stored for the placement, or null when none is.
        return mraidWebViews.find { it.placementId == placementId }
    }

    /**
     * Preloads the MRAID content to an invisible WebView.
     */
    fun preloadMraid(
        ad: MraidOffer,
        placementName: String,
        placementId: Long,
        preloadedWebView: PreloadedMraidAd?
    ): PreloadedMraidAd? {
        // A view is reused only when both reward tokens are non-null and equal. An offer with a
        // null token never matches, so a new view is always built for it.
        return if (preloadedWebView != null && ad.offer.rewardToken != null && ad.offer.rewardToken == preloadedWebView.rewardToken) {
            HyprMXLog.d("Mraid ad is already preloaded or is being preloaded")
            // The same offer is requested again...
            // reset the hold timer...
            preloadedWebView.mraidPreloadHandler.startHoldTimer(ad.offer.webviewTimeout * 1000)
            // After pageReady has fired, restarting this timer would time out a page that already
            // loaded.
            if (!preloadedWebView.pageReadyCalled) {
                // only reset the pageready timer if it has not been called yet...
                preloadedWebView.mraidPreloadHandler.startPageReadyTimer(ad.mraidPageLoad * 1000)
            }
            // but the view is already loading, return null
            null
        } else {
            // A different preloaded view is dropped first, which also cancels its page-ready
            // timeout, so only the new view stays in the set.
            preloadedWebView?.let { removePreloaded(it) }
            val mraidPreloadHandler = MraidPreloadHandler(assert)
            val preloadMraidWebView = PreloadedMraidAd(
                applicationContext, placementName, mraidPreloadHandler, this,
                queryParams = queryParams, placementId = placementId,
                powerSaveModeListener = powerSaveModeListener
            )
            // The view is only registered here. The offer itself is posted later through
            // loadOfferIntoWebView.
            mraidWebViews.add(preloadMraidWebView)
            preloadMraidWebView
        }
    }

    /**
     * Posts the catalog frame params to the ad url in the WebView.
     */
    fun loadOfferIntoWebView(
        ad: MraidOffer,
        placementName: String,
        catalogFrameParams: String,
        mraidWebView: PreloadedMraidAd?
    ) {
        mraidWebView?.preloadMraidOffer(ad, catalogFrameParams)
    }

    /**
     * Remove the preloaded view from the set.
     *
     * @param mraidPreloadedWebView the preloaded WebView to remove.
     */
    fun removePreloaded(mraidPreloadedWebView: PreloadedMraidAd) {
        HyprMXLog.d("removing preloaded MRAID ad from set for ${mraidPreloadedWebView.placementName}")
        // Only the page-ready message is removed here. The hold-timer message stays on the
        // handler.
        mraidPreloadedWebView.mraidPreloadHandler.cancelPageReadyTimeout()
        mraidWebViews.remove(mraidPreloadedWebView)
    }

    /**
     * This sends an error to the clientErrorController, indicating that the view failed to call
     * the pageReady js method
     *
     * @param placementName the placement whose view failed to pageReady
     */
    fun onPageReadyTimeout(placementName: String) {
        // This only reports the error. Removing and destroying the view is done by
        // PreloadedMraidAd.onPageReadyTimeout.
        clientErrorController.sendClientError(
            ErrorType.HYPRErrorTypeUnspecified,
            "Page load timeout. pageReady was not called for placement name - $placementName.",
            3
        )
    }
}
