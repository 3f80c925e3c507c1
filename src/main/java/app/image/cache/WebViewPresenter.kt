package app.image.cache

import android.webkit.WebView
import app.initialization.engine.AdWebViewClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WebViewPresenter(private val webView: WebView) : PresentationEventSource {

    /**
     * Switches to the main thread, since WebView methods must be called there.
     */
    override suspend fun runScript(script: String, source: String) = withContext(Dispatchers.Main) {
        // the interceptor reference is always null here, so this call throws a NullPointerException
        (null as AdWebViewClient.WebViewListener.UrlInterceptor?)!!.evaluateScript(webView, script, source)
    }
}
