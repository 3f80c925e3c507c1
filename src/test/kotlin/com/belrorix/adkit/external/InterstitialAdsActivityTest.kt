/*
 * Tests an interstitial screen that reads the latest ad from an app-wide holder and, by ad type,
 * plays a video, shows a picture with a store button, loads a web page, or sends a no-fill track
 * and closes. Each test subscribes to the kit's internal event subject and collects AdsVisible and
 * AdSessionClosed; teardown disposes the subscription and clears the holder so one test's ad
 * cannot leak into the next. The helper show stores the ad before building the activity, because
 * the screen reads it during setup. Closing is checked by polling isFinishing, since session
 * events reach the activity from another thread.
 */
package com.belrorix.adkit.external

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.SurfaceView
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.belrorix.adkit.R
import com.belrorix.adkit.dagger.AdKitApplication
import com.belrorix.adkit.internal.AdType
import io.reactivex.rxjava3.disposables.Disposable
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(org.robolectric.RobolectricTestRunner::class)
class InterstitialAdsActivityTest {
  /**
   * Copy-on-write because events are added from the kit's thread while the test thread reads them.
   */
  private val events = CopyOnWriteArrayList<InternalAdKitEvent>()
  private lateinit var subscription: Disposable
  private val server = MockWebServer()

  @Before
  fun setUp() {
    // Errors from the subject are ignored by the empty consumer.
    subscription = AdKitApplication.internalEventSubject.subscribe({ events.add(it) }, {})
  }

  @After
  fun tearDown() {
    subscription.dispose()
    AdKitApplication.latestAds.set(null)
    server.shutdown()
  }

  private fun show(type: AdType?, url: String, storeUrl: String = ""): ActivityController<InterstitialAdsActivity> {
    // The store URL defaults to empty and matters only for the app-install ad.
    AdKitApplication.latestAds.set(AdKitAd(type, AdKitAdEntity(url, "ad-1", storeUrl)))
    return Robolectric.buildActivity(InterstitialAdsActivity::class.java).setup()
  }

  /** The session's events reach the activity on the kit's computation thread. */
  private fun awaitFinishing(activity: Activity) {
    val end = System.currentTimeMillis() + 5000
    // Polls every 10 ms for up to five seconds, then asserts.
    while (!activity.isFinishing && System.currentTimeMillis() < end) Thread.sleep(10)
    assertTrue(activity.isFinishing)
  }

  private fun container(activity: Activity) = activity.findViewById<FrameLayout>(R.id.interstitial_container)!!

  @Test
  fun videoPlaysPausesResumesAndItsEndClosesTheScreen() {
    val url = "http://localhost/ad.mp4"
    // The URL is registered with a 3000 ms duration and a 100 ms preparation delay, which is why
    // the looper is advanced 100 ms before expecting playback and 3000 ms before expecting the
    // end.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), MediaInfo(3000, 100))
    var video: ShadowMediaPlayer? = null
    // Captures the shadow of the player the screen creates, so its state can be checked.
    ShadowMediaPlayer.setCreateListener { _, shadow -> video = shadow }
    val controller = show(AdType.THREE_V, url)
    assertTrue(container(controller.get()).getChildAt(0) is SurfaceView)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertEquals(State.STARTED, video!!.state)

    controller.pause()
    assertEquals(State.PAUSED, video!!.state)
    controller.resume()
    assertEquals(State.STARTED, video!!.state)
    // Stopping after a pause leaves the player paused; start and resume restart it.
    controller.pause().stop()
    assertEquals(State.PAUSED, video!!.state)
    controller.start().resume()
    assertEquals(State.STARTED, video!!.state)
    // Pausing, stopping and resuming do not close the session.
    assertEquals(listOf(AdsVisible), events)

    // Advancing by the full duration plays the video to its end, and that end closes the screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
    awaitFinishing(controller.get())
    assertEquals(listOf(AdsVisible, AdSessionClosed), events)
    controller.pause().stop().destroy()
    // Destroying the screen ends the player.
    assertEquals(State.END, video!!.state)
  }

  @Test
  fun appInstallAdShowsItsPictureOpensTheStoreAndBackClosesIt() {
    val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
    // The server answers the picture request with the decoded image bytes.
    server.enqueue(MockResponse().setBody(Buffer().write(png)))
    val controller = show(AdType.APP_INSTALL, server.url("/app.png").toString(), "market://details?id=example.app")
    assertEquals("/app.png", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
    val layout = container(controller.get()).getChildAt(0) as LinearLayout
    val picture = layout.getChildAt(0) as ImageView
    val end = System.currentTimeMillis() + 5000
    // The picture loads asynchronously, so the main looper is idled until a drawable appears, for
    // at most five seconds.
    while (picture.drawable == null && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
    assertTrue(picture.drawable != null)

    (layout.getChildAt(1) as Button).performClick()
    // The button opens the store URL with a view intent.
    val store = shadowOf(controller.get()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, store.action)
    assertEquals("market://details?id=example.app", store.dataString)

    controller.pause().resume()
    // Pausing and resuming alone do not finish the screen.
    assertFalse(controller.get().isFinishing)
    controller.get().onBackPressed()
    awaitFinishing(controller.get())
    assertEquals(listOf(AdsVisible, AdSessionClosed), events)
  }

  @Test
  fun webPageAdLoadsThePagePausesResumesAndBackClosesIt() {
    val url = "http://localhost/page.html"
    val controller = show(AdType.REMOTE_WEBPAGE, url)
    val page = shadowOf(container(controller.get()).getChildAt(0) as WebView)
    // The page URL is loaded directly into the web view.
    assertEquals(url, page.lastLoadedUrl)

    controller.pause()
    assertTrue(page.wasOnPauseCalled())
    controller.resume()
    assertTrue(page.wasOnResumeCalled())
    controller.get().onBackPressed()
    awaitFinishing(controller.get())
    assertEquals(listOf(AdsVisible, AdSessionClosed), events)
    controller.pause().stop().destroy()
    // Destroying the screen destroys the web view as well.
    assertTrue(page.wasDestroyCalled())
  }

  @Test
  fun noFillSendsItsTrackAndClosesTheScreen() {
    server.enqueue(MockResponse().setResponseCode(204))
    val controller = show(AdType.NO_FILL, server.url("/track").toString())
    // A no-fill ad finishes the screen during setup.
    assertTrue(controller.get().isFinishing)
    // The ad id is appended as the ad_id query parameter.
    assertEquals("/track?ad_id=ad-1", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
    val end = System.currentTimeMillis() + 5000
    // The close event arrives later on another thread, so it is polled for.
    while (AdSessionClosed !in events && System.currentTimeMillis() < end) Thread.sleep(10)
    assertTrue(AdSessionClosed in events)
  }

  @Test
  fun withNoAdOrAnUnsupportedTypeTheScreenStaysEmpty() {
    // Both a missing ad and an ad with no type leave the screen without a container, ignore back
    // presses, do not finish, and still emit AdsVisible.
    for (ad in listOf(null, AdKitAd(null, AdKitAdEntity("http://localhost/ad", "ad-1")))) {
      events.clear()
      AdKitApplication.latestAds.set(ad)
      val controller = Robolectric.buildActivity(InterstitialAdsActivity::class.java).setup()
      assertNull(controller.get().findViewById<FrameLayout>(R.id.interstitial_container))
      controller.pause().resume()
      controller.get().onBackPressed()
      controller.pause().stop().destroy()
      assertFalse(controller.get().isFinishing)
      assertEquals(listOf(AdsVisible), events)
    }
  }
}
