package app.initialization.engine

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebView
import com.hyprmx.android.sdk.activity.HyprMXBaseFullScreenWebViewController
import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * Responsible for operating the various webview page lifecycle callbacks.
 *
 * @property controller the controller to perform the appropriate actions
 */
internal class WebPageClient(private val controller: HyprMXBaseFullScreenWebViewController) :
    AdWebViewClient.AdWebViewClientListener {

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        HyprMXLog.e("onReceivedError called with description - $description for url - $failingUrl")
        controller.onPageError(true)
    }

    /**
     * Defers to the listener default; this class adds no URL handling of its own.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return super.shouldOverrideUrlLoading(view, url)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        HyprMXLog.d("onPageStarted for url: $url")
        handlePageStarted(view.context, url)
    }

    override fun onPageFinished(url: String) {
        controller.threadAssert().runningOnMainThread()
        HyprMXLog.d("onPageFinished for url - $url")
        // onPageShown() is called only when firstPageFinished() returns true.
        if (controller.firstPageFinished()) {
            controller.onPageShown()
        }
        // Nothing is forwarded when pageListener is null; otherwise it receives the finished URL and false.
        controller.pageListener?.onPageFinished(url, false)
    }

    /**
     * A page of a scheme the ad must not show is stopped; any other shows the loading spinner.
     */
    private fun handlePageStarted(context: Context, url: String) {
        if (AdWebViewClient.AdWebViewClientListener.DispatchResult.shouldBlockUrl(context, url)) {
            controller.webView.stopLoading()
        } else {
            controller.showSpinner(true)
        }
    }

    override fun onPageCommitVisible(view: WebView) {
        controller.showSpinner(false)
    }
}
