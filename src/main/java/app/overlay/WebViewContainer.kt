/*
 * Hosts a page opened from an ad in a separate window: a vertical layout with a black bar 45.dp
 * tall on top that holds a close button, and the given web view filling the rest. The constructor
 * attaches its own listener to the supplied AdWebViewClient, so closing, error fallback and url
 * blocking all go through the controller's closeNewWindow or the back history. Callers either hand
 * the web view to a pending new-window message with attachWebViewTransport or load a url directly,
 * pass back presses to handleBackPress, and call destroyWebView when done.
 */
package app.overlay

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.initialization.engine.AdWebViewClient
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult.dp
import app.initialization.engine.SafeWebView
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog

class WebViewContainer(context: Context,
                       baseViewController: HyprMXBaseViewController,
                       val webView: SafeWebView,
                       val webViewClient: AdWebViewClient)
    : LinearLayout(context) {

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.BLACK)

        val closeBar = RelativeLayout(context).apply {
            setBackgroundColor(Color.BLACK)
        }

        val closeButtonLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            setMargins(10.dp(context), 0, 0, 0)
        }

        // Clicks on this button, and a back press with no history left, call closeNewWindow with
        // true. Renderer loss and blocked urls pass false.
        val closeButton = CloseButton(context).apply {
            setOnClickListener(NewWindowCloseListener(baseViewController))
        }
        closeBar.addView(closeButton, closeButtonLayoutParams)

        webView.setBackgroundColor(Color.BLACK)
        // Setup runs before the web view is added, so its settings and client are in place when
        // the view is attached.
        setupWebView(baseViewController)

        val closeBarLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                45.dp(context)
        )

        addView(
                closeBar,
                closeBarLayoutParams
        )
        addView(
                webView,
                LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        )
    }

    private fun setupWebView(baseViewController: HyprMXBaseViewController) {
        // With multiple windows turned off, links that ask for a new window load in this same web
        // view.
        webView.settings.setSupportMultipleWindows(false)
        webViewClient.listener = object : AdWebViewClient.AdWebViewClientListener {
            override fun onRenderProcessGone(view: WebView) {
                // The view is hidden first, as a view whose renderer is gone takes no page, so
                // nothing from it stays on screen after the window closes.
                view.visibility = View.GONE
                baseViewController.closeNewWindow(false)
            }

            // A load error either steps back in history or, when no history is left, closes the
            // window, by the same path as a back press.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                HyprMXLog.e("Error loading url, $failingUrl with error message, $description")

                // WebView had an error loading a new url, go back or close the window.
                handleBackPress(baseViewController)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
                // Url must not be shown here, close the window.
                if (AdWebViewClient.AdWebViewClientListener.DispatchResult.shouldBlockUrl(context, url)) {
                    // Loading about:blank first replaces the blocked page before the window is
                    // closed.
                    view.loadUrl("about:blank")
                    baseViewController.closeNewWindow(false)
                }
            }

            override fun onPageFinished(url: String) { }
        }

        webView.webViewClient = webViewClient
    }

    fun destroyWebView() {
        webView.destroy()
    }

    fun attachWebViewTransport(resultMsg: Message) {
        // resultMsg.obj must hold a WebView.WebViewTransport, as handed out for a new-window
        // request; anything else makes this cast throw. The web view is set on the transport
        // before the message is sent, so the receiver finds it there.
        val transport: WebView.WebViewTransport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = webView
        resultMsg.sendToTarget()
    }

    fun loadClickThroughUrl(clickThroughUrl: String) {
        webView.loadUrl(clickThroughUrl)
    }

    /**
     * Always returns true, so every back press counts as handled. It walks back through history
     * and closes the window only from the first page.
     */
    fun handleBackPress(baseViewController: HyprMXBaseViewController): Boolean {
        if (webView.canGoBack()) {
            HyprMXLog.d("HyprMXWebViewWithClosableNavBar WebView going back. WebView going back.")
            webView.goBack()
        } else {
            HyprMXLog.d("HyprMXWebViewWithClosableNavBar - hiding and showing primary.")
            baseViewController.closeNewWindow(true)
        }
        return true
    }

    private class NewWindowCloseListener(private val controller: HyprMXBaseViewController) : View.OnClickListener {
        override fun onClick(view: View) {
            HyprMXLog.d("Closing new window.")
            controller.closeNewWindow(true)
        }
    }

    object CreatorFunction : (Activity,
        HyprMXBaseViewController,
        SafeWebView,
        AdWebViewClient
    ) -> WebViewContainer {
        override fun invoke(
            activity: Activity,
            controller: HyprMXBaseViewController,
            webView: SafeWebView,
            webViewClient: AdWebViewClient
        ) = WebViewContainer(activity, controller, webView, webViewClient)
    }

    /**
     * Each read of creator returns the same CreatorFunction object, whose invoke calls the
     * constructor with the activity as the context.
     */
    companion object CreatorProvider {
        val creator: (Activity,
        HyprMXBaseViewController,
        SafeWebView,
        AdWebViewClient
        ) -> WebViewContainer
            get() = CreatorFunction
    }
}
