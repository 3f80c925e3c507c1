package com.hyprmx.android.sdk.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import app.image.cache.ErrorType
import app.image.cache.FetchResult
import app.image.cache.MraidEventListener
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.UrlInterceptor
import app.initialization.engine.OrientationSwitchMap
import app.initialization.engine.ViewControllerModuleWrapper
import app.initialization.engine.WebPageClient
import app.offer.model.BaseOffer
import app.offer.model.MraidOffer
import app.offer.model.Offer
import app.offer.model.WebTrafficOffer
import app.webbridge.DefaultCalendarHandler
import com.hyprmx.android.sdk.analytics.AdClosedAction
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.launch

/**
 * A web or MRAID ad: the ad's page full screen, posted the catalog frame parameters, with the page
 * ready timer running until the page says it is ready, or a preloaded MRAID ad in the view it was
 * loaded into at load time. An MRAID page's commands are handled here.
 */
open class HyprMXBaseFullScreenWebViewController internal constructor(
    activity: Activity,
    module: ViewControllerModuleWrapper
) : HyprMXBaseViewController(activity, module), MraidEventListener {

    /** Told of each page that finished loading, and whether it failed. */
    fun interface PageListener {
        fun onPageFinished(url: String, isError: Boolean)
    }

    var pageListener: PageListener? = null

    /**
     * Set by the first firstPageFinished call. Its also-block runs after the old value is read, so
     * the call returns true once and false after that.
     */
    private var pageFinished = false

    private val spinner by lazy { ProgressBar(activity) }

    override fun onCreate() {
        super.onCreate()
        applyOrientation(module.ad.allowedOrientation)
        // addToFront keeps the close button above the page.
        addToFront(webView, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // Added after the page, so the spinner sits over it, centred.
        addToFront(spinner, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
        // Both the preloaded view and a new view get this screen's page client.
        webView.webViewClient = module.webviewClient.also { it.listener = WebPageClient(this) }
        // A preloaded page is already loaded, so it gets no POST, no ready timer and no interfaces
        // added here, and the spinner is hidden at once.
        preloaded?.let {
            // Its page was loaded at load time: its calls reach this screen through the preloaded view.
            it.appJSInterface = this
            it.mraidJSInterface.setListener(this)
            it.markDisplayed()
            showSpinner(false)
            return
        }
        webView.addJavascriptInterface(this, "AndroidOfferViewerJavascriptInterface")
        if (module.ad is MraidOffer) {
            module.mraidJSInterface.setListener(this)
            webView.addJavascriptInterface(module.mraidJSInterface, "mraidJSInterface")
        }
        // An offer type with no page URL loads nothing, and no ready timer starts.
        adUrl(module.ad)?.let { loadAd(it) }
    }

    /** The page the ad is shown from. */
    private fun adUrl(ad: Offer): String? = when (ad) {
        is BaseOffer -> ad.url
        is MraidOffer -> ad.offer.url
        is WebTrafficOffer -> ad.offer.url
        else -> null
    }

    private fun loadAd(url: String) {
        // The catalog frame parameters are sent as the POST body.
        webView.postUrl(url, UrlInterceptor.buildPostData(module.catalogFrameParams).toByteArray())
        // pageReady or onDestroy cancels this timer. If it fires first, the ad closes as UNKNOWN.
        module.pageReadyTimer.startTimer(module.loadTimeout) {
            module.clientErrorController.sendClientError(
                ErrorType.HYPRErrorExitingAd, "Page of ad ${module.ad.id} was not ready in time", 3
            )
            launch { close(AdClosedAction.UNKNOWN) }
        }
    }

    private fun applyOrientation(orientation: app.offer.model.Orientation) {
        // Through the ordinal table, 1 means portrait and 2 means landscape. Any other value
        // leaves the orientation to the system.
        activity.requestedOrientation = when (OrientationSwitchMap.BY_ORDINAL[orientation.ordinal]) {
            1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /** The page failed to load: the ad ends. */
    fun onPageError(error: Boolean) {
        pageListener?.onPageFinished(webView.url ?: "", error)
        // When a page listener is set, it receives the failure and the ad stays open.
        if (error && pageListener == null) {
            module.clientErrorController.sendClientError(
                ErrorType.HYPRErrorTypeFailureToLoad, "Page of ad ${module.ad.id} failed to load", 3
            )
            launch { close(AdClosedAction.UNKNOWN) }
        }
    }

    /** True for the first page that finished. */
    fun firstPageFinished(): Boolean = !pageFinished.also { pageFinished = true }

    /** The ad's page is up: the screen is shown. */
    fun onPageShown() {
        showSpinner(false)
        module.activityResultListener.onShow()
    }

    /** Shows or hides the loading spinner. */
    fun showSpinner(loading: Boolean) {
        spinner.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // The timer is stopped before the screen goes, so it cannot close an ended screen.
        module.pageReadyTimer.cancelTimers()
        // Runs before super.onDestroy, which destroys the web view, the preloaded one included.
        preloaded?.let { module.mraidController.removePreloaded(it) }
        super.onDestroy()
    }

    // MRAID commands, on the page's script thread.

    override fun onClose() {
        launch { close(AdClosedAction.UNKNOWN) }
    }

    override fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        launch {
            // "none" with change allowed lets the screen turn freely. Any other value is parsed as
            // the forced orientation.
            applyOrientation(
                if (forceOrientation == "none" && allowOrientationChange) app.offer.model.Orientation.ANY
                else app.offer.model.Orientation.parse(forceOrientation)
            )
        }
    }

    /**
     * A custom close means the page draws its own, so the native button is hidden.
     */
    override fun onUseCustomClose(customClose: Boolean) = setClosable(!customClose)

    override fun onOpen(url: String) {
        launch { module.activityResultListener.loadUrl(url) }
    }

    override fun onStorePicture(url: String) {
        launch {
            val result = module.storePictureManager.fetchImage(url)
            if (result is FetchResult.Failure) HyprMXLog.e("Picture not stored: ${result.message}")
        }
    }

    override fun onCreateCalendarEvent(params: String) {
        launch { DefaultCalendarHandler().createCalendarEvent(params, activity) }
    }

    /** Plays the video in the in-ad player, in its own screen over the ad. */
    override fun onPlayVideo(url: String) {
        launch {
            activity.startActivity(
                Intent(activity, HyprMXVideoPlayerActivity::class.java).putExtra(HyprMXVideoPlayerActivity.URL, url)
            )
        }
    }
}
