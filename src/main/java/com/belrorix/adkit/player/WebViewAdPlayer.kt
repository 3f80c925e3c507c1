/*
 * Shows the web page ad in a WebView that fills the container, and passes the screen's pause,
 * resume and destroy on to that WebView. Nothing here closes the session.
 */
package com.belrorix.adkit.player

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.belrorix.adkit.external.AdKitAd
import com.belrorix.adkit.external.InternalAdKitEvent
import com.belrorix.adkit.internal.AdKitLogger
import io.reactivex.rxjava3.subjects.Subject

/** Loads the ad's web page. */
class WebViewAdPlayer(internalEventSubject: Subject<InternalAdKitEvent>, logger: AdKitLogger) : AdKitPlayer(internalEventSubject, logger) {
  private var webView: WebView? = null

  override fun playAd(container: FrameLayout, ad: AdKitAd) {
    val page = WebView(container.context)
    // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it to
    // another app.
    page.webViewClient = WebViewClient()
    container.addView(page, MATCH_PARENT, MATCH_PARENT)
    webView = page
    logger.ads(tag, "loading page ${ad.entity.url}")
    page.loadUrl(ad.entity.url)
  }

  override fun pauseAdPlay() {
    // Before playAd or after onDestroy the field is null, and only the log line runs.
    webView?.onPause()
    logger.ads(tag, "page paused")
  }

  override fun resumeAdPlay() {
    webView?.onResume()
    logger.ads(tag, "page resumed")
  }

  override fun onDestroy() {
    // Once the field is null, later pause and resume calls only log.
    webView?.destroy()
    webView = null
  }
}
