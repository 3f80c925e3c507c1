/*
 * Runs a web-traffic ad over the full-screen web view. The page's script calls startWebtraffic
 * with a JSON visit, and a parsed visit is queued on the visits channel. A consumer started in
 * onCreate takes each visit off the channel and hands it to runVisit. runVisit steps through the
 * sites one by one and waits on the shared next deferred, which the header's next or finish tap
 * completes. The footer's back and forward taps move through the web view's history.
 */
package com.hyprmx.android.sdk.activity

import android.app.Activity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.RelativeLayout
import app.footer.FooterPresenter
import app.image.cache.ErrorType
import app.image.cache.FetchResult
import app.initialization.engine.ViewControllerModuleWrapper
import app.initialization.engine.WebTrafficChannelConsumer
import app.initialization.engine.WebTrafficDismissLambda
import app.initialization.engine.WebTrafficFinishLambda
import app.initialization.engine.hexToColor
import app.offer.model.WebTrafficOffer
import app.offer.model.WebTrafficVisit
import app.ui.controls.WebTrafficHeaderPresenter
import com.hyprmx.android.sdk.analytics.AdClosedAction
import com.hyprmx.android.sdk.analytics.AdProgressState
import com.hyprmx.android.sdk.footer.FooterContract
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A web-traffic visit: the ad's page hands over the sites to visit; each is shown for its minimum
 * time under the header's countdown, then next leads on and finish on the last completes the visit.
 * The footer goes back and forward in the visited site.
 */
class HyprMXWebTrafficViewController internal constructor(
    activity: Activity,
    module: ViewControllerModuleWrapper
) : HyprMXBaseFullScreenWebViewController(activity, module), FooterContract.NavigationPresenter {

    /** The visits the page hands over. */
    val visits = Channel<WebTrafficVisit>(Channel.UNLIMITED)

    /**
     * Throws ClassCastException if the module's ad is not a web-traffic offer.
     */
    private val offer = module.ad as WebTrafficOffer
    /**
     * A new deferred is made for each site once its countdown ends. A tap before the first site,
     * during a countdown, or a second tap finds null or an already-completed deferred, so it does
     * nothing.
     */
    private var next: CompletableDeferred<Unit>? = null

    val header by lazy {
        WebTrafficHeaderView(activity, { launch { WebTrafficDismissLambda(this@HyprMXWebTrafficViewController)() } }) {
            next?.complete(Unit)
        }
    }
    private val headerPresenter by lazy { WebTrafficHeaderPresenter(offer.webTrafficHeader, header, true, this) }
    val footer by lazy { FooterView(activity) }

    override fun onCreate() {
        super.onCreate()
        addToFront(header, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { addRule(RelativeLayout.ALIGN_PARENT_TOP) })
        addToFront(footer, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) })
        headerPresenter.reset()
        header.setTitleText(offer.webTrafficHeader.titleText)
        FooterPresenter(null, this, offer.footer, footer, true, module.imageCacheManager)
        launch { WebTrafficChannelConsumer(this@HyprMXWebTrafficViewController)() }
    }

    @JavascriptInterface
    override fun startWebtraffic(webTraffic: String) {
        launch {
            // Runs in the controller's scope, not on the JavaScript bridge thread. A visit that
            // fails to parse is reported as a JSON error with severity 3 and closes the ad.
            when (val visit = WebTrafficVisit.parse(webTraffic)) {
                is FetchResult.ParseSuccess -> visits.send(visit.value)
                is FetchResult.Failure -> {
                    module.clientErrorController.sendClientError(ErrorType.HYPRErrorTypeJSONParsingFailure, visit.message, 3)
                    close(AdClosedAction.UNKNOWN)
                }
            }
        }
    }

    /**
     * Visits each site in turn: loaded within its wait time, shown for the minimum time, then the
     * user's next or finish.
     */
    suspend fun runVisit(visit: WebTrafficVisit) {
        visit.urls.forEachIndexed { index, site ->
            header.setPageCount(index + 1, visit.urls.size)
            header.showProgressSpinner(offer.webTrafficHeader.spinnerColor?.hexToColor() ?: 0)
            val loaded = CompletableDeferred<Unit>()
            // Any call to this listener completes loaded. Clearing it after the wait keeps later
            // page loads from reaching a finished site.
            pageListener = PageListener { _, _ -> loaded.complete(Unit) }
            webView.loadUrl(site.url)
            // Waits at most the visit's wait time, so 5 seconds becomes 5000 ms. On timeout the
            // null result is dropped and the site carries on as if it had loaded.
            withTimeoutOrNull(visit.maximumPageLoadWaitTimeInSeconds * 1000L) { loaded.await() }
            pageListener = null
            site.onPageLoadJS.forEach { webView.evaluateJavascript(it, null) }
            // With a minimum of 3 the header shows 3, 2, 1, one second apart. A minimum of 0 or
            // less skips the countdown.
            for (second in visit.minimumVisitTimeInSeconds downTo 1) {
                headerPresenter.showCountDown(second.toString())
                delay(1000)
            }
            header.hideCountDown()
            val step = CompletableDeferred<Unit>().also { next = it }
            val model = offer.webTrafficHeader
            // Only the last site gets finish and earlier sites get next. Both buttons complete the
            // same deferred.
            if (index == visit.urls.lastIndex) {
                header.showFinishButton(model.finishButtonText, 0xFFFFFFFF.toInt(), model.finishButtonColor.hexToColor(), 0, 0)
            } else {
                header.showNextButton(model.nextButtonText, 0xFFFFFFFF.toInt(), model.nextButtonColor.hexToColor(), 0, 0)
            }
            step.await()
            header.hideNextButton()
        }
        // Reached after the last tap. An empty url list comes straight here without showing any
        // site.
        module.eventController.sendWebTrafficVisit(visit.completionUrl, visit.viewingId)
        WebTrafficFinishLambda(this)()
    }

    /** The visit is complete. */
    suspend fun onVisitComplete(completed: Boolean) {
        if (completed) adController().onAdProgressState(AdProgressState.AD_COMPLETE)
    }

    /**
     * A tap with no history in that direction is ignored.
     */
    override fun didTapBack() {
        if (webView.canGoBack()) webView.goBack()
    }

    override fun didTapForward() {
        if (webView.canGoForward()) webView.goForward()
    }

    override fun onDestroy() {
        // Closing the channel ends any loop over it once the queued visits are drained.
        visits.close()
        super.onDestroy()
    }
}
