/*
 * Exercises NativeVideoAdConnector built over BaseNativeAdConnector under Robolectric: clicks,
 * opening FullScreenVideoActivity, the result codes sent back through the connector's
 * ResultReceiver, and the tracking requests that reach a MockWebServer. adData builds a VAST ad
 * whose URLs all point at the server, the listener records media-state callbacks as strings, and
 * connector binds each connector to one set-up Activity through a WeakReference. Tests drive
 * clicks, lifecycle steps and VideoView listeners, idle the main looper so posted work runs, then
 * compare the events, the seek time and the order of requested paths.
 */
package net.nend.android.nativevideo.connector

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import android.view.ViewGroup
import android.widget.VideoView
import net.nend.android.NendAdNative
import net.nend.android.NendAdNativeMediaStateListener
import net.nend.android.NendAdNativeMediaView
import net.nend.android.core.nativead.connector.NativeAdConnector
import net.nend.android.nativevideo.activity.FullScreenVideoActivity
import net.nend.android.video.ad.AdData
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeVideoAdConnectorTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    /**
     * The view passed to the last onCloseFullScreen call, checked after the full screen closes.
     */
    private var closedView: NendAdNativeMediaView? = null
    private val listener = object : NendAdNativeMediaStateListener {
        override fun onStopPlay(mediaView: NendAdNativeMediaView, seekTime: Int) { events += "stop@$seekTime" }
        override fun onCompletePlay(mediaView: NendAdNativeMediaView) { events += "complete" }
        override fun onOpenFullScreen(mediaView: NendAdNativeMediaView) { events += "open" }
        override fun onCloseFullScreen(mediaView: NendAdNativeMediaView) { events += "close"; closedView = mediaView }
        override fun onError(errorCode: Int, errorMessage: String?) { events += "error $errorCode" }
    }

    /**
     * host comes from server.url("/") and ends with a slash, so "${host}click" is requested as
     * /click; the progress event fires at 2 s.
     */
    private fun adData(host: String) = AdData(JSONObject().put("adType", "VAST").put("adm", """
        <VAST version="3.0"><Ad id="1"><InLine>
          <Impression>${host}impression</Impression>
          <Creatives><Creative sequence="1"><Linear>
            <TrackingEvents>
              <Tracking event="pause">${host}pause</Tracking>
              <Tracking event="complete">${host}complete</Tracking>
              <Tracking event="progress" offset="00:00:02">${host}progress</Tracking>
            </TrackingEvents>
            <VideoClicks><ClickThrough>${host}click</ClickThrough></VideoClicks>
            <MediaFiles><MediaFile type="video/mp4">${host}video.mp4</MediaFile></MediaFiles>
            <Icons><Icon><IconClicks><IconClickThrough>${host}info</IconClickThrough></IconClicks></Icon></Icons>
          </Linear></Creative></Creatives>
        </InLine></Ad></VAST>"""))

    private fun connector(builder: BaseNativeAdConnector.Builder) =
        NativeVideoAdConnector(BaseNativeAdConnector(builder).apply { contextReference = WeakReference(activity) })
            .apply { setMediaStateListener(listener) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The data URL of the next activity the test Activity started, consumed by the read, or null
     * if none was started.
     */
    private fun nextUrl() = shadowOf(activity).nextStartedActivity?.dataString

    @Test
    fun opensTheClickUrlAndTheFullScreenAndHandlesItsResults() = MockWebServer().use { server ->
        repeat(5) { server.enqueue(MockResponse()) }
        val host = server.url("/").toString()
        val ad = adData(host)
        // With ClickAction.LP the click opens the click URL itself instead of the full screen.
        connector(BaseNativeAdConnector.Builder().setAdData(ad).setClickAction(BaseNativeAdConnector.ClickAction.LP))
            .clickVideo(activity, 0)
        assertEquals("${host}click", nextUrl())

        val connector = connector(BaseNativeAdConnector.Builder().setAdData(ad))
        // The 320 width set here reappears as the closed view's minimum width.
        connector.activate(320, 180)
        connector.sendEventVideoView(activity, Activity.RESULT_OK, false)
        connector.sendEventVideoView(activity, Activity.RESULT_OK, true)
        // Clicking at 3000 ms opens the full screen, which is then built from the started intent.
        connector.clickVideo(activity, 3000)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenVideoActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(FullScreenVideoActivity::class.java, intent).setup()
        val layout = screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val video = shadowOf(layout.getChildAt(0) as VideoView)
        assertEquals("${host}video.mp4", video.videoPath)
        idle() // progress at 3000 ms, past the 2 s offset

        layout.getChildAt(0).performClick() // click: 2
        idle()
        assertEquals("${host}click", nextUrl())
        layout.getChildAt(2).performClick() // information: 3
        idle()
        assertEquals("${host}info", nextUrl())
        screen.pause() // stop: 12, rewound after the landing page
        idle()
        // The pause after the landing page leaves the seek time at 0; resuming restores 3000.
        assertEquals(0, connector.seekTime)
        screen.resume()
        idle()
        assertEquals(3000, connector.seekTime)
        video.onCompletionListener.onCompletion(null) // stop: 12 with completion
        idle()
        assertEquals(0, connector.seekTime)
        video.onErrorListener.onError(null, 1, 0) // error: 13, and the player closes
        screen.pause().stop().destroy() // 12, then re-prepare: 10 and close: 1
        idle()

        // Every listener call in order across the whole session.
        assertEquals(listOf("open", "stop@3000", "complete", "error 1", "stop@0", "close"), events)
        assertFalse(closedView!!.fullScreen)
        assertEquals(320, closedView!!.minimumWidth)
        assertEquals("${host}video.mp4", shadowOf(closedView!!.getChildAt(0) as VideoView).videoPath)
        // Each take waits up to 5 s and yields null if no request came, so a missing request fails
        // the comparison.
        val paths = List(5) { server.takeRequest(5, TimeUnit.SECONDS)?.path }
        assertEquals(listOf("/impression", "/progress", "/pause", "/complete", "/pause"), paths)
    }

    @Test
    fun aFallbackOnlyAdHandlesOnlyCloseAndError() {
        val fallback = NendAdNative()
        // Built with only a fallback ad, so the connector has no video.
        val connector = connector(BaseNativeAdConnector.Builder().setFallbackAd(fallback))
        assertFalse(connector.hasVideo())
        assertSame(fallback, connector.fallbackAd)
        assertTrue(connector.fallbackAdConnector is NativeAdConnector)

        // Reads the private resultReceiver field by reflection, so renaming that field breaks this
        // test.
        val field = NativeVideoAdConnector::class.java.getDeclaredField("resultReceiver").apply { isAccessible = true }
        val receiver = field.get(connector) as ResultReceiver
        // The same codes the full-screen test notes: 2 click, 12 stop, 13 error and 1 close. Here
        // no activity is started and only the error and the close reach the listener.
        receiver.send(2, Bundle().apply { putString("click_url", "http://host/click") })
        receiver.send(12, Bundle().apply { putBoolean("isCompletion", true) })
        receiver.send(13, Bundle().apply { putInt("errorCode", 5) })
        receiver.send(1, Bundle())
        idle()
        assertNull(nextUrl())
        assertEquals(listOf("error 5", "close"), events)
    }
}
