/*
 * Exposes methods to page script in a WebView and forwards each call, with its arguments
 * unchanged, to the one listener given to setListener. Calls that arrive before any listener is
 * set are dropped silently.
 */
package app.image.cache

import android.webkit.JavascriptInterface
import app.webbridge.WebBridgeInterface

class MraidBridge : WebBridgeInterface {
    /**
     * Only one listener is held, so a later setListener replaces the earlier one.
     */
    private var listener: MraidEventListener? = null
    fun setListener(onMraidEventListener: MraidEventListener) {
        listener = onMraidEventListener
    }

    /**
     * The annotation makes the method callable from page script; without it, the WebView does not
     * expose the method.
     */
    @JavascriptInterface
    fun close() {
        listener?.onClose()
    }

    @JavascriptInterface
    fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        listener?.onSetOrientationProperties(allowOrientationChange, forceOrientation)
    }

    @JavascriptInterface
    fun useCustomClose(customClose: Boolean) {
        listener?.onUseCustomClose(customClose)
    }

    @JavascriptInterface
    fun open(url: String) {
        listener?.onOpen(url)
    }

    @JavascriptInterface
    fun storePicture(uri: String) {
        listener?.onStorePicture(uri)
    }

    @JavascriptInterface
    fun createCalendarEvent(params: String) {
        listener?.onCreateCalendarEvent(params)
    }

    @JavascriptInterface
    fun playVideo(url: String) {
        listener?.onPlayVideo(url)
    }
}
