package example

import android.os.Looper
import android.widget.Button
import com.belrorix.adkit.dagger.AdKitApplication
import com.belrorix.adkit.external.AdKitAd
import com.belrorix.adkit.external.AdKitAdEntity
import com.belrorix.adkit.external.InterstitialAdsActivity
import com.belrorix.adkit.internal.AdType
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Puts an ad of type TYPE whose media is MEDIA in the latest-ad holder, as the ad loader would, starts
 * the ad screen, pauses and resumes it, and prints what the player does until the session closes (the
 * video ends; back on the others unless the screen is already closing). MEDIA is a URL, or a path
 * under example/ served by a local server that prints each request it gets.
 */
fun interstitialScene(type: String, media: String) {
  ShadowLog.stream = System.out
  // Paths with no file under example/ are answered 204.
  val server = serveExampleFiles(204)
  // A leading "/" marks a file to be served locally. Anything else is used as a URL as it stands.
  val url = if (media.startsWith("/")) server.url(media).toString() else media
  // An unknown TYPE gives null, and the ad is stored with that null type.
  val adType = AdType.entries.firstOrNull { it.name == type }
  if (adType == AdType.THREE_V) {
    // The device's decoder: the video lasts 3 s and is ready 200 ms after it is asked for.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3000, 200))
  }
  // This is set before the activity is built, as the ad loader would leave it.
  AdKitApplication.latestAds.set(AdKitAd(adType, AdKitAdEntity(url, "example-ad", "market://details?id=example.app")))

  // setup() takes the activity through create, start and resume until it is visible.
  val controller = Robolectric.buildActivity(InterstitialAdsActivity::class.java).setup()
  val activity = controller.get()
  // 500 ms of looper time with no early exit, so the player can start before the pause.
  runFor(500) { false }
  println("app: pause and resume")
  controller.pause().resume()
  if (adType == AdType.APP_INSTALL) {
    println("app: taps install")
    // Taps the first touchable Button. With none, first() throws NoSuchElementException.
    activity.window.decorView.touchables.filterIsInstance<Button>().first().performClick()
    println("app: started ${shadowOf(activity).nextStartedActivity}")
  }
  // A THREE_V session closes when its video ends, so no back is sent for it. Back is also skipped
  // for a screen already finishing.
  if (adType != AdType.THREE_V && !activity.isFinishing) {
    println("app: back")
    activity.onBackPressed()
  }
  runFor(5000) { activity.isFinishing }
  println(if (activity.isFinishing) "screen closed" else "screen still open")
  controller.pause().stop().destroy()
  server.shutdown()
}

/** Runs the main looper in 100 ms steps of its clock, letting background threads work, until done or ms have passed. */
private fun runFor(ms: Long, done: () -> Boolean) {
  // ms is consumed in steps of 100, so 150 gives two steps and 500 at most five.
  var left = ms
  while (!done() && left > 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    // Real time for background threads, while the looper's clock moves only through idleFor.
    Thread.sleep(20)
    left -= 100
  }
}
