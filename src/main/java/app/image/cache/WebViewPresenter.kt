/*
 * Forwards presentation events to the WebView by running a DispatchEventJob on the main thread,
 * where WebView calls must run.
 */
package app.image.cache

import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WebViewPresenter(private val webView: WebView) : PresentationEventSource {

    override suspend fun dispatchEvent(eventName: String, eventDetail: String) = withContext(Dispatchers.Main) {
        DispatchEventJob(webView, eventName, eventDetail).dispatch()
    }
}
