/*
 * Pushes state into the page by evaluating one hyprmx call per update in the wrapped WebView. Each
 * call is guarded so that it does nothing while hyprmx is undefined, and no result callback is
 * requested.
 */
package app.webbridge

import android.webkit.WebView

internal class WebViewJsBridge(private val webView: WebView) : BridgeCommands {

    override fun sendSupports(
        sms: Boolean,
        tel: Boolean,
        calendar: Boolean,
        storePicture: Boolean,
        inlineVideo: Boolean
    ) = evaluate("setSupports($sms, $tel, $calendar, $storePicture, $inlineVideo)")

    override fun updateSize(screenWidth: Int, screenHeight: Int, width: Int, height: Int) {
        // The origin is always 0,0, and the ad size is used for default position, current position
        // and max size; for example, updateSize(1080, 1920, 320, 50) ends with
        // hyprmx.fireSizeChangeEvent(320, 50) after the four setters.
        evaluate("setDefaultPosition(0, 0, $width, $height)")
        evaluate("setCurrentPosition(0, 0, $width, $height)")
        evaluate("setMaxSize($width, $height)")
        evaluate("setScreenSize($screenWidth, $screenHeight)")
        evaluate("fireSizeChangeEvent($width, $height)")
    }

    override fun sendViewable(viewable: Boolean) = evaluate("fireViewableChangeEvent($viewable)")

    override fun sendState(state: BridgeCommands.ViewState) =
        evaluate("fireStateChangeEvent('${state.state}')")

    /**
     * WebView.evaluateJavascript must be called on the UI thread, so callers of these methods need
     * to be on it.
     */
    private fun evaluate(script: String) {
        webView.evaluateJavascript(
            """
            if (typeof hyprmx !== 'undefined') {
                hyprmx.$script;
            }
        """, null)
    }
}
