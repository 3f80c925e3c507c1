package app.image.cache

import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WebViewPresenter(private val webView: WebView) : PresentationEventSource {

    /**
     * Switches to the main thread, since WebView methods must be called there.
     */
    override suspend fun runScript(script: String, source: String) = withContext(Dispatchers.Main) {
        DispatchEventJob(webView, script, source).dispatch()
    }
}
