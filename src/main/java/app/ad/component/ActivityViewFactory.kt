/*
 * Stateless factory that turns an activity, a view controller, a web view and its client into a
 * new WebViewContainer, with the activity as the container's context.
 */
package app.ad.component

import android.app.Activity
import app.initialization.engine.AdWebViewClient
import app.initialization.engine.SafeWebView
import app.overlay.WebViewContainer
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController

/**
 * As a Function4 it can be called like a function: ActivityViewFactory(activity, controller,
 * webView, client).
 */
internal object ActivityViewFactory : Function4<Activity, HyprMXBaseViewController, SafeWebView, AdWebViewClient, WebViewContainer> {
    override fun invoke(
        activity: Activity,
        baseViewController: HyprMXBaseViewController,
        webView: SafeWebView,
        client: AdWebViewClient
    ): WebViewContainer {
        return WebViewContainer(
            context = activity,
            baseViewController = baseViewController,
            webView = webView,
            webViewClient = client
        )
    }
}
