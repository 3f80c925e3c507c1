/*
 * Shows an app-install ad built in code and loads its picture off the main thread. playAd stacks
 * an image view above an install button in a vertical layout and adds that layout to the
 * container. It then starts a thread that downloads and decodes the picture and posts it back to
 * the image view. Nothing here closes the session.
 */
package com.belrorix.adkit.player

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.belrorix.adkit.R
import com.belrorix.adkit.external.AdKitAd
import com.belrorix.adkit.external.InternalAdKitEvent
import com.belrorix.adkit.internal.AdKitLogger
import io.reactivex.rxjava3.subjects.Subject
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/** Shows the app-install ad, its picture over an install button that opens the app's store link. */
class AppInstallAdPlayer(internalEventSubject: Subject<InternalAdKitEvent>, logger: AdKitLogger) : AdKitPlayer(internalEventSubject, logger) {

  override fun playAd(container: FrameLayout, ad: AdKitAd) {
    val context = container.context
    val picture = ImageView(context)
    val install = Button(context)
    install.setText(R.string.adkit_install)
    install.setOnClickListener {
      logger.ads(tag, "opening store link ${ad.entity.storeUrl}")
      context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.entity.storeUrl)))
    }
    val layout = LinearLayout(context)
    layout.orientation = LinearLayout.VERTICAL
    // Height 0 with weight 1 gives the picture all the height the button leaves free.
    layout.addView(picture, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    layout.addView(install, MATCH_PARENT, WRAP_CONTENT)
    container.addView(layout, MATCH_PARENT, MATCH_PARENT)
    logger.ads(tag, "showing app install ad ${ad.entity.url}")
    // Network reads are not allowed on the main thread, so the download runs on its own thread.
    thread {
      try {
        // decodeStream returns null when the data is not an image, and the picture then stays
        // empty.
        val bitmap = URL(ad.entity.url).openStream().use { BitmapFactory.decodeStream(it) }
        // View changes must happen on the main thread, and post queues them there.
        picture.post {
          picture.setImageBitmap(bitmap)
          logger.ads(tag, "picture shown")
        }
      } catch (e: IOException) {
        // Only IOException is caught; the failure is logged and the button stays usable.
        logger.ads(tag, "picture unavailable: $e")
      }
    }
  }
}
