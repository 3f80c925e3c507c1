package app.image.cache

import android.webkit.WebView
import org.json.JSONObject

/**
 * DispatchEventJob sends an event from native to the JS layer of the webview.
 *
 * @param webView The webView receiving the event.
 * @param eventName The name of the JS event.
 * @param eventDetail The detail of the JS event.
 */
internal class DispatchEventJob(
    private val webView: WebView,
    private val eventName: String,
    private val eventDetail: String
) {

    /**
     * Dispatches an event to the JS layer.
     */
    fun dispatch() {
        webView.evaluateJavascript(
            StringBuilder().append("window.dispatchEvent(new CustomEvent(").append(toJsString(eventName)).append(", { detail: ").append(
                toJsString(eventDetail)
            ).append(" }));").toString(),
            null
        )
    }

    /**
     * JSONObject.quote returns a double-quoted, escaped literal. U+2028 and U+2029 are valid
     * inside JSON strings but are line terminators in older JavaScript, so they are escaped too.
     */
    private fun toJsString(value: String): String =
        JSONObject.quote(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
}
