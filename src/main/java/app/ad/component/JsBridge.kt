/*
 * Runs JavaScript inside an Android WebView. loadSharedJs wraps a script in a minimal HTML page,
 * loads it and suspends until the page finishes. It returns false if checkForCoreError has flagged
 * an uncaught error by then. checkForCoreError matches messages against known error signatures,
 * then notifies listeners and reports through the optional client error controller. The lateinit
 * webview must be assigned before any method touches it, and close leaves it destroyed.
 */
package app.ad.component

import android.content.Context
import android.graphics.Bitmap
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import app.image.cache.ErrorType
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JsBridge(private val context: Context): JsEngine {
    /**
     * Set only by checkForCoreError and never reset by this class, so once true every later
     * loadSharedJs result is false.
     */
    override var hadUncaughtError = false
    val listeners: MutableList<JsLifecycleListener> = mutableListOf()
    var clientErrorController: ClientErrorControllerIf? = null
    lateinit var webview: WebView
    val errorSignatures = listOf(
        "Uncaught ReferenceError",
        "Uncaught SyntaxError",
        "Unexpected token",
        "Uncaught TypeError"
    )

    class SharedJsPageClient(private val continuation: Continuation<Boolean>, private val bridge: JsBridge) : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            HyprMXLog.d("onPageStarted")
        }

        override fun onPageFinished(webView: WebView?, url: String?) {
            super.onPageFinished(webView, url)
            HyprMXLog.d("onPageFinished for core WebView")
            // The result is the inverse of the error flag at the moment the page finishes, so
            // errors found while the script ran make this false.
            continuation.resume(!bridge.hadUncaughtError)
        }
    }

    override suspend fun loadSharedJs(script: String): Boolean =
        suspendCoroutine<Boolean> { continuation ->
            webview.webViewClient = SharedJsPageClient(continuation, this)
            val data = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="UTF-8">
            </head>
            <body>
                <script>$script</script>
            </body>
            </html>
            """
            HyprMXLog.d("Loading shared JS...")
            webview.loadDataWithBaseURL("file://", data, "text/html", "UTF-8", null)
        }

    /**
     * Runs on the main dispatcher because WebView methods must be called on the UI thread.
     */
    override suspend fun evaluateJs(script: String, callback: ((String) -> Unit)?) = withContext(Dispatchers.Main) {
        // Collapses the script to a single line, so "a()\nb()" becomes "a() b()".
        val lineSeparatedJs = script.trimIndent().trimMargin().lines().joinToString(" ")
        webview.evaluateJavascript(lineSeparatedJs, callback?.let { ValueCallback<String>(it) })
    }

    override fun addListener(listener: JsLifecycleListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: JsLifecycleListener) {
        listeners.remove(listener)
    }

    override fun addJsInterface(obj: Any, name: String) {
        webview.addJavascriptInterface(obj, name)
    }

    override fun close() {
        // Teardown disables scripts and detaches both clients before blanking and destroying the
        // view.
        webview.settings.javaScriptEnabled = false
        webview.webViewClient = WebViewClient()
        webview.webChromeClient = null
        webview.loadUrl("about:blank")
        webview.destroy()
    }

    fun checkForCoreError(message: String) {
        HyprMXLog.longDebugLog("HyprMXCore", message)
        // Plain substring match, so "Uncaught TypeError: x is undefined" counts as an error, while
        // other messages are only logged.
        if (errorSignatures.any { message.contains(it) }) {
            HyprMXLog.e("Core threw an uncaught error. $message")
            listeners.forEach { it.log(message) }
            hadUncaughtError = true
            clientErrorController?.let {
                // Only the first 800 characters of the message are sent.
                it.sendClientError(
                    ErrorType.HYPRErrorCollectionTypeJavaScriptEvaluation,
                    message.take(800),
                    4
                )
            }
        }
    }
}
