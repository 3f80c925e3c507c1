package com.belrorix.adkit.player

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.belrorix.adkit.external.AdKitAd
import com.belrorix.adkit.external.InternalAdKitEvent
import com.belrorix.adkit.internal.Ww
import com.belrorix.adkit.internal.pg

/** Loads the ad's web page. */
class WebViewAdPlayer(internalEventSubject: Ww<InternalAdKitEvent>, logger: pg) : AdKitPlayer(internalEventSubject, logger) {
  private var webView: WebView? = null

  override fun playAd(container: FrameLayout, ad: AdKitAd) {
    val page = WebView(container.context)
    page.webViewClient = WebViewClient()
    container.addView(page, MATCH_PARENT, MATCH_PARENT)
    webView = page
    logger.ads(tag, "loading page ${ad.entity.g()}")
    page.loadUrl(ad.entity.g())
  }

  override fun pauseAdPlay() {
    webView?.onPause()
    logger.ads(tag, "page paused")
  }

  override fun resumeAdPlay() {
    webView?.onResume()
    logger.ads(tag, "page resumed")
  }

  override fun onDestroy() {
    webView?.destroy()
    webView = null
  }
}
