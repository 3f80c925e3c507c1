/*
 * Plays nothing for a no-fill ad. fireNoFillAdTrack adds the ad id to the tracking URL, sends the
 * request on a background thread and then closes the session.
 */
package com.belrorix.adkit.player

import android.net.Uri
import android.widget.FrameLayout
import com.belrorix.adkit.external.AdKitAd
import com.belrorix.adkit.external.InternalAdKitEvent
import com.belrorix.adkit.internal.AdKitLogger
import io.reactivex.rxjava3.subjects.Subject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** No fill: there is nothing to show; the no-fill tracking request is sent and the session ends. */
class NoFillAdPlayer(internalEventSubject: Subject<InternalAdKitEvent>, logger: AdKitLogger) : AdKitPlayer(internalEventSubject, logger) {

  /**
   * The container stays empty, and closing the session is left to fireNoFillAdTrack.
   */
  override fun playAd(container: FrameLayout, ad: AdKitAd) = Unit

  fun fireNoFillAdTrack(url: String, adId: String) {
    // appendQueryParameter encodes the id and keeps existing parameters, so a URL ending in ?x=1
    // with id 42 ends in ?x=1&ad_id=42.
    val track = Uri.parse(url).buildUpon().appendQueryParameter("ad_id", adId).build().toString()
    logger.ads(tag, "sending no-fill track $track")
    thread {
      try {
        val connection = URL(track).openConnection() as HttpURLConnection
        // Reading responseCode is what makes the connection send the request.
        logger.ads(tag, "no-fill track answered ${connection.responseCode}")
        connection.disconnect()
      } catch (e: IOException) {
        logger.ads(tag, "no-fill track failed: $e")
      }
      // This runs after both success and a caught IOException, so the screen closes either way.
      closeSession("no fill")
    }
  }
}
