/*
 * Wraps a container layout that holds a web view and a close button, and is driven by
 * CloseablePresenter. Whenever shouldClearHistory is set, the web view's client clears history
 * once the next page finishes loading. This drops the entries from before a new load or a reset to
 * a blank page. setPresenter must run before the close button is tapped, because the click handler
 * reads the lateinit presenter.
 */
package app.webview.closeable

import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout

import com.hyprmx.android.R
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.webview.CloseableWebViewContract

class CloseableView(webViewContainer: LinearLayout) : CloseableWebViewContract.View {
    val container: LinearLayout = webViewContainer
    val webView: WebView = webViewContainer.requireViewById(R.id.hyprmx_webview)
    /**
     * Set by loadUrl and by the presenter's hideWebView, then consumed and reset in
     * onPageFinished.
     */
    var shouldClearHistory: Boolean = false
    private lateinit var presenter: CloseableWebViewContract.Presenter


    init {
        webView.settings.setLoadWithOverviewMode(true)
        webView.settings.setUseWideViewPort(true)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Reset on the first finished page so that later navigation keeps its history,
                // which lets back presses step within it.
                if (shouldClearHistory) {
                    shouldClearHistory = false
                    webView.clearHistory()
                }
                super.onPageFinished(view, url)
            }
        }

        val closeButton = webViewContainer.requireViewById<ImageView>(R.id.hyprmx_close_button)
        closeButton.setOnClickListener {
            HyprMXLog.d("Closing new window.")
            (presenter as CloseablePresenter).hideWebView()
        }
    }

    override fun setPresenter(presenter: Any) {
        this.presenter = presenter as CloseableWebViewContract.Presenter
    }

    fun loadUrl(url: String, shouldClearHistory: Boolean) {
        this.shouldClearHistory = shouldClearHistory
        webView.loadUrl(url)
    }
}
