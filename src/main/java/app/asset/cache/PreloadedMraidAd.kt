/*
 * Preloads an MRAID ad into an off-screen WebView by POSTing catalog frame params to the ad URL,
 * then keeps its state until it is displayed or dropped. The view registers itself as its
 * MraidPreloadHandler's listener, so the page-ready and hold timers call back into
 * onPageReadyTimeout and onHoldTimeout. A timeout on an undisplayed ad, or any load error, goes
 * through handleError, which clears pending messages, removes the ad from the MraidController set
 * and destroys the view. JavaScript bridge calls are forwarded to appJSInterface when one is set;
 * without it, abort and pageReady are handled here on the handler's thread.
 */
package app.asset.cache

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.utility.HyprMXLog

import app.offer.model.MraidOffer
import app.powersave.PowerSaveModeListener
import app.image.cache.MraidBridge
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener
import app.initialization.engine.SafeWebView
import app.js.bridge.JsBridgeHandler

class PreloadedMraidAd(
        applicationContext: Context,
        val placementName: String,
        val mraidPreloadHandler: MraidPreloadHandler,
        private val mraidPreloadedWebViewListener: PreloadedWebViewListener,
        val mraidJSInterface: MraidBridge = MraidBridge(),
        queryParams: ParameterCollectorIf,
        val placementId: Long,
        powerSaveModeListener: PowerSaveModeListener
) : SafeWebView(applicationContext, null), MraidPreloadHandler.MraidHandlerListener, JsBridgeHandler {


    /**
     * Listener for removing the [PreloadedMraidAd] from the cache.
     */
    interface PreloadedWebViewListener

    /**
     * Counts calls to preloadMraidOffer; it is only incremented in this class.
     */
    internal var preloadMraidCalled = 0

    /**
     * MraidController.preloadMraid compares this with a new offer's token; on a match it only
     * restarts the timers instead of building a new view.
     */
    internal var rewardToken: String? = null
    /**
     * Starts true and becomes false once preloadMraidOffer loads an offer; onPageFinished only
     * picks which message to log from it.
     */
    internal var blankPage: Boolean = true
    /**
     * Reset by each preloadMraidOffer; while true, MraidController.preloadMraid does not restart
     * the page-ready timer for a repeated offer.
     */
    var pageReadyCalled: Boolean = false
    internal var adId: String? = null
    /**
     * Set by markDisplayed; once true, both timeout callbacks do nothing.
     */
    internal var displayed: Boolean = false

    /**
     * When non-null, every bridge method except startWebtraffic forwards to it, and abort and
     * pageReady skip their local handling.
     */
    var appJSInterface: JsBridgeHandler? = null


    init {
        // handleMessage dereferences the handler's listener with !!, so registering here, before
        // any timer is started, keeps a timeout from throwing.
        mraidPreloadHandler.setMraidHandlerListener(this)
    }

    override fun onHoldTimeout() {
        if (!displayed) {
            val message = StringBuilder()
                    .append("Preloaded MRAID ad hold timer timed out for ")
                    .append(placementName)
                    .append(". ")
                    .append("Clearing from MRAID cache.")
                    .toString()
            handleError(message)
        }
    }

    private fun handleError(errorMsg: String) {
        HyprMXLog.e(errorMsg)
        // Removes both timer messages and any posted callbacks, so no pending timeout reaches this
        // view after it is destroyed.
        mraidPreloadHandler.removeCallbacksAndMessages(null)
        (mraidPreloadedWebViewListener as MraidController).removePreloaded(this)
        destroy()
    }

    /**
     * @param ad the Ad object.
     * @param catalogFrameParams the params posted to the ad url.
     */
    fun preloadMraidOffer(ad: MraidOffer, catalogFrameParams: String) {
        HyprMXLog.d("preloadMraidOffer for placement $placementName")
        preloadMraidCalled++
        rewardToken = ad.offer.rewardToken
        blankPage = false
        pageReadyCalled = false
        adId = ad.offer.id
        // Drops timers and callbacks left from an earlier load; fresh timers are started at the
        // end of this method.
        mraidPreloadHandler.removeCallbacksAndMessages(null)

        val webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                HyprMXLog.d("WebView onPageStarted for url - $url")
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError?
            ) {
                handleError("onReceivedError called while loading in MRAID ad")
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse
            ) {
                // Only an error on the ad url itself clears the preloaded ad.
                request.url?.let {
                    if (it.toString() == this@PreloadedMraidAd.url) {
                        handleError("onReceivedHttpError called while loading in MRAID ad")
                    }
                }
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
            ) {
                // Handle a deprecated onReceivedError.
                handleError("deprecated onReceivedError called while loading in MRAID ad: $description")
            }

            override fun onPageFinished(view: WebView, url: String) {
                HyprMXLog.d("WebView onPageFinished for url - $url")
                if (blankPage) {
                    HyprMXLog.i("Mraid ad was cleared before WebView was finished loading.")
                } else {
                    if ("about:blank" == url) {
                        HyprMXLog.i("about:blank finished loading so ignoring firing MRAID events.")
                    }
                }
            }
        }

        this.webViewClient = webViewClient

        // The offer must carry a url; a null one throws here after the client and state fields
        // have already been set.
        val adURL = ad.url!!

        // Registers this view under that name so page JavaScript reaches the @JavascriptInterface
        // methods below.
        addJavascriptInterface(this, "AndroidOfferViewerJavascriptInterface")
        addJavascriptInterface(mraidJSInterface, "mraidJSInterface")

        val data: String = AdWebViewClientListener.UrlInterceptor.buildPostData(catalogFrameParams)
        // The built params are sent as the POST body of the ad URL request, and the timers start
        // right after the load begins.
        postUrl(adURL, data.toByteArray())

        // immediately start the page ready and hold timers...
        mraidPreloadHandler.startPageReadyTimer(ad.mraidPageLoad * 1000)
        // Both durations are given in seconds; for example, mraidPageLoad 10 and webviewTimeout 60
        // fire the page-ready timeout after 10000 ms and the hold timeout after 60000 ms.
        mraidPreloadHandler.startHoldTimer(ad.offer.webviewTimeout * 1000)
    }

    override fun onPageReadyTimeout() {
        if (!displayed) {
            (mraidPreloadedWebViewListener as MraidController).onPageReadyTimeout(placementName)
            // The client error is sent first, while placementName is still tied to a live cached
            // view.
            handleError("Page ready timer timed out during preload for $placementName. Clearing from MRAID cache.")
        }
    }

    fun clearPendingMessages() {
        mraidPreloadHandler.removeCallbacksAndMessages(null)
    }

    fun markDisplayed() {
        displayed = true
    }

    @JavascriptInterface
    override fun abort(context: String) {
        appJSInterface?.abort(context)
        // Without an app interface the preloaded ad handles the abort itself.
        if (appJSInterface == null) {
            // Posting to the handler moves the work off the JavaScript bridge thread onto the
            // handler's thread, where the main-thread asserts in cancelPageReadyTimeout expect to
            // run.
            mraidPreloadHandler.post {
                clearPendingMessages()
                (mraidPreloadedWebViewListener as MraidController).removePreloaded(this)
            }
        }
    }

    @JavascriptInterface
    override fun adDidComplete() {
        appJSInterface?.adDidComplete()
    }

    @JavascriptInterface
    override fun closeAd() {
        appJSInterface?.closeAd()
    }

    @JavascriptInterface
    override fun endOMSession() {
        appJSInterface?.endOMSession()
    }

    @JavascriptInterface
    override fun pageReady() {
        appJSInterface?.pageReady()
        // Without an app interface the preloaded ad records the pageReady itself.
        if (appJSInterface == null) {
            // Runs on the handler's thread for the same reason as in abort, so the flag and the
            // timer cancel happen together there.
            mraidPreloadHandler.post {
                pageReadyCalled = true
                mraidPreloadHandler.cancelPageReadyTimeout()
            }
        }
    }

    @JavascriptInterface
    override fun payoutComplete() {
        appJSInterface?.payoutComplete()
    }

    @JavascriptInterface
    override fun presentDialog(presentDialogJsonString: String) {
        appJSInterface?.presentDialog(presentDialogJsonString)
    }

    @JavascriptInterface
    override fun setClosable(isClosable: Boolean) {
        appJSInterface?.setClosable(isClosable)
    }

    @JavascriptInterface
    override fun setRecoveryPostParameters(params: String) {
        appJSInterface?.setRecoveryPostParameters(params)
    }

    @JavascriptInterface
    override fun setTrampoline(trampoline: String) {
        appJSInterface?.setTrampoline(trampoline)
    }

    @JavascriptInterface
    override fun startOMSession(sessionData: String) {
        appJSInterface?.startOMSession(sessionData)
    }

    /**
     * Not forwarded, even when appJSInterface is set.
     */
    @JavascriptInterface
    override fun startWebtraffic(webTrafficJsonString: String) {
        // ignored...
    }
}
