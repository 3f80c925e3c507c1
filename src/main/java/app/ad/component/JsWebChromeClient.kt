package app.ad.component

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * The core WebView's console: each message is checked for an uncaught core error.
 */
class JsWebChromeClient(private val jsEngine: JsBridge) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Every console message is checked, not only errors.
        jsEngine.checkForCoreError(consoleMessage.message())
        // True marks the message as handled by this client.
        return true
    }
}
