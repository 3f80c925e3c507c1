/*
 * Forwards every JsBridgeHandler call made from page script to a replaceable delegate, so one
 * forwarder object can stay in place while the handler behind it changes. Each method is marked
 * @JavascriptInterface so script can call it, and it passes its arguments through unchanged. While
 * the delegate is null, every call is dropped silently.
 */
package app.js.bridge

import android.webkit.JavascriptInterface

/**
 * This class will forward all [JsBridgeHandler] calls to a secondary bridge.
 */
internal class JsInterfaceForwarder(initialDelegate: JsBridgeHandler?) : JsBridgeHandler {
    /**
     * Read again on each bridge call; when it is null, calls return without effect.
     */
    private var delegate: JsBridgeHandler? = initialDelegate

    /**
     * Set the delegate that this class should pass function calls through to.
     */
    fun setDelegate(newDelegate: JsBridgeHandler?) {
        // Takes effect from the next bridge call on; passing null detaches the current handler.
        delegate = newDelegate
    }

    @JavascriptInterface
    override fun abort(reason: String) {
        delegate?.abort(reason)
    }

    @JavascriptInterface
    override fun adDidComplete() {
        delegate?.adDidComplete()
    }

    @JavascriptInterface
    override fun closeAd() {
        delegate?.closeAd()
    }

    @JavascriptInterface
    override fun endOMSession() {
        delegate?.endOMSession()
    }

    @JavascriptInterface
    override fun pageReady() {
        delegate?.pageReady()
    }

    @JavascriptInterface
    override fun payoutComplete() {
        delegate?.payoutComplete()
    }

    @JavascriptInterface
    override fun presentDialog(presentDialogJsonString: String) {
        delegate?.presentDialog(presentDialogJsonString)
    }

    @JavascriptInterface
    override fun setClosable(closable: Boolean) {
        delegate?.setClosable(closable)
    }

    @JavascriptInterface
    override fun setRecoveryPostParameters(params: String) {
        delegate?.setRecoveryPostParameters(params)
    }

    @JavascriptInterface
    override fun setTrampoline(trampoline: String) {
        delegate?.setTrampoline(trampoline)
    }

    @JavascriptInterface
    override fun startOMSession(sessionData: String) {
        delegate?.startOMSession(sessionData)
    }

    @JavascriptInterface
    override fun startWebtraffic(webTrafficJsonString: String) {
        delegate?.startWebtraffic(webTrafficJsonString)
    }
}
