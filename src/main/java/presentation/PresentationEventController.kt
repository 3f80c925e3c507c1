/*
 * Turns changes in an ad's presentation state into events for a WebView, sending each one through
 * a single WebViewPresenter built around that view. The five notify methods launch a coroutine on
 * the main dispatcher in this controller's scope and return without waiting. Each coroutine sends
 * the event name hyprAdPresentationChanged with a fixed detail string. dispatchEvent instead
 * suspends its caller and passes any name and detail straight through.
 */
package presentation

import android.webkit.WebView
import app.image.cache.PresentationEventSource
import app.image.cache.WebViewPresenter
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class PresentationEventController(
    webView: WebView,
    scope: CoroutineScope
) : PresentationEvents, CoroutineScope,
    PresentationEventSource {

    /**
     * Built on the caller's scope, so cancelling that scope also cancels any notify coroutine that
     * has not run yet; the added name only labels these coroutines.
     */
    override val coroutineContext: CoroutineContext =
        (scope + CoroutineName("DefaultWebViewPresentationCustomEventController")).coroutineContext

    private val webViewPresenter = WebViewPresenter(webView)

    override suspend fun dispatchEvent(eventName: String, eventDetail: String) = webViewPresenter.dispatchEvent(eventName, eventDetail)

    override fun notifyAdClosed() {
        launch(Dispatchers.Main) {
            webViewPresenter.dispatchEvent(
                "hyprAdPresentationChanged",
                "ad_closed"
            )
        }
    }

    override fun notifyAppPaused() {
        launch(Dispatchers.Main) {
            webViewPresenter.dispatchEvent(
                "hyprAdPresentationChanged",
                "app_paused"
            )
        }
    }

    override fun notifyAppResumed() {
        launch(Dispatchers.Main) {
            webViewPresenter.dispatchEvent(
                "hyprAdPresentationChanged",
                "app_resumed"
            )
        }
    }

    override fun notifySharingClosed() {
        launch(Dispatchers.Main) {
            webViewPresenter.dispatchEvent(
                "hyprAdPresentationChanged",
                "sharing_closed"
            )
        }
    }

    override fun notifySharingPresented() {
        launch(Dispatchers.Main) {
            webViewPresenter.dispatchEvent(
                "hyprAdPresentationChanged",
                "sharing_presented"
            )
        }
    }
}
