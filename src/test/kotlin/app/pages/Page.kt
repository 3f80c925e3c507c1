package app.pages

import android.content.Context
import android.webkit.WebView
import app.ad.component.JsBridge
import shadows.ShadowScriptWebView

/**
 * The program's script engine (JsBridge over a WebView run by the stand-in engine), for tests that
 * look at what reaches the page.
 */
class Page(context: Context) {
    /**
     * JavaScript must be enabled, or neither load nor eval would run any script.
     */
    val engine = JsBridge(context).apply { webview = WebView(context).apply { settings.javaScriptEnabled = true } }

    /** Loads a page running the script; objects added to the engine before are its globals. */
    fun load(script: String) {
        engine.webview.loadDataWithBaseURL("file://", "<html><body><script>$script</script></body></html>", "text/html", "UTF-8", null)
        ShadowScriptWebView.awaitIdle()
    }

    /** The JSON of what the expression gives in the page. */
    fun eval(expression: String): String {
        var result: String? = null
        // The callback sets result only after the queue is drained. The !! fails the test if no
        // result ever arrived.
        engine.webview.evaluateJavascript(expression) { result = it }
        ShadowScriptWebView.awaitIdle()
        return result!!
    }
}
