/*
 * Shows and hides a closeable web page in a container and reports each change to the parent
 * presenter. It casts the view to CloseableView to reach the container and web view, so only that
 * view type works here.
 */
package app.webview.closeable

import android.view.View

import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.webview.CloseableWebViewContract

class CloseablePresenter(val view: CloseableWebViewContract.View, private val parentPresenter: CloseableWebViewContract.ParentPresenter) : CloseableWebViewContract.Presenter {

    /**
     * Registers with the view so that the view's close button can call back into hideWebView.
     */
    init {
        view.setPresenter(this)
    }

    override fun showUrl(url: String) {
        when {
            url.startsWith("http://") || url.startsWith("https://") -> {
                (view as CloseableView).loadUrl(url, true)
                (view as CloseableView).container.visibility = View.VISIBLE
                parentPresenter.onWebViewShown()
            }
            else -> HyprMXLog.w("URL($url) does not start with http or https")
        }
    }

    override fun handleBackPress(): Boolean {
        // A hidden container leaves the press to the caller; otherwise the press is always
        // consumed.
        if ((view as CloseableView).container.visibility != View.VISIBLE) {
            return false
        }
        return when {
            (view as CloseableView).webView.canGoBack() -> {
                (view as CloseableView).webView.goBack()
                true
            }
            else -> {
                hideWebView()
                true
            }
        }
    }

    /**
     * Hide the webview, resets the page to blank.
     * We set a flag in case we are clearing a previous page and want to reset the clearHistory boolean.
     */
    fun hideWebView() {
        (view as CloseableView).shouldClearHistory = true
        (view as CloseableView).webView.loadUrl("about:blank")
        (view as CloseableView).container.visibility = View.GONE
        // The parent presenter is notified only after the container is gone, mirroring
        // onWebViewShown in showUrl.
        parentPresenter.onWebViewHidden()
    }

}
