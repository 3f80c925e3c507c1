/*
 * Configures a WebView subclass with fixed settings at construction, tracks registered JavaScript
 * interface names so they can be removed at teardown, and turns calls made after destroy into
 * logged no-ops. The destroyed flag, set once by destroy, guards loadUrl and both interface
 * methods. stopLoading records the current URL as cancelledUrl, which clearHistory resets. An
 * optional listener hears about visibility only when the visible state flips.
 */
package app.initialization.engine

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.hyprmx.android.sdk.utility.HyprMXLog

open class SafeWebView (
        context: Context,
        val userAgent: String?) : WebView(context) {

    /**
     * Names registered through addJavascriptInterface; destroy walks this set to remove each
     * interface before clearing it.
     */
    private val jsInterfaces: MutableSet<String> = HashSet()
    var cancelledUrl: String? = null
        private set
    var visibilityChangedListener: ((Boolean) -> Unit)? = null
    /**
     * Seeded from the view's initial visibility so the listener fires only on a real change.
     */
    private var visible: Boolean = visibility == View.VISIBLE
    private var destroyed = false

    init {
        val webSettings = settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.displayZoomControls = false
        webSettings.builtInZoomControls = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.setAppCacheEnabled(true)
        webSettings.setAppCachePath(context.cacheDir.absolutePath)

        // A null or blank agent such as "  " keeps the WebView's default user agent string.
        if (userAgent != null && !userAgent.isBlank()) {
            webSettings.userAgentString = userAgent
        }

        webSettings.mediaPlaybackRequiresUserGesture = false

        // From Lollipop on, third-party cookies are enabled per WebView; earlier versions only get
        // the global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }
    }

    /**
     * Add a Javascript interface to communicate between the ad WebView and Java.
     */
    @SuppressLint("JavascriptInterface")
    override fun addJavascriptInterface(jsInterface: Any, jsInterfaceName: String) {
        if (destroyed) {
            HyprMXLog.e("addJavascriptInterface called when webview destroyed")
        } else if (jsInterfaces.add(jsInterfaceName)) {
            super.addJavascriptInterface(jsInterface, jsInterfaceName)
        }
    }

    override fun clearHistory() {
        cancelledUrl = null
        super.clearHistory()
    }

    /**
     * Destroys the WebView and removes all view components and client handlers.
     * Should only be called on the WebView once, as an explicit cleanup method
     */
    override fun destroy() {
        if (destroyed) {
            HyprMXLog.e("Multiple calls to on HyprMXWebView.destroy().  Ignoring.")
        } else {
            // Runs before destroyed is set, so this blank-page load still passes the guard in
            // loadUrl.
            loadUrl("about:blank")
            onPause()
            removeAllViews()

            for (jsInterfaceName in jsInterfaces) {
                super.removeJavascriptInterface(jsInterfaceName)
            }

            jsInterfaces.clear()
            destroyed = true
            visibilityChangedListener = null

            webChromeClient = null
            webViewClient = WebViewClient()

            // The actual destroy runs later on the view's message queue.
            post { super.destroy() }
        }
    }

    override fun loadUrl(url: String) {
        if (destroyed) {
            HyprMXLog.e("Load URL called when webview destroyed")
        } else {
            super.loadUrl(url)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        val isVisible = visibility == View.VISIBLE

        // INVISIBLE and GONE both map to false, so switching between them does not notify.
        if (isVisible != visible) {
            visible = isVisible
            visibilityChangedListener?.invoke(visible)
        }
    }

    override fun removeJavascriptInterface(jsInterfaceName: String) {
        if (destroyed) {
            HyprMXLog.e("removeJavascriptInterface called when webview destroyed")
        } else {
            // Only names this view registered reach the base class; unknown names are ignored.
            if (jsInterfaces.remove(jsInterfaceName)) {
                super.removeJavascriptInterface(jsInterfaceName)
            }
        }
    }

    override fun stopLoading() {
        log("stopLoading called for $url")
        // Captures the url before stopping so callers can tell which load was cancelled.
        cancelledUrl = url
        super.stopLoading()
    }

    private fun log(message: String) {
        HyprMXLog.d(message)
    }
}
