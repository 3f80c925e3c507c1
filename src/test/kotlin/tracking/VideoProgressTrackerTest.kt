/*
 * Checks what playback and page tracking send, under Robolectric, to a MockWebServer or a Page
 * script. VideoProgressTracker must request each VAST pixel once as playback crosses its point.
 * Only the ProgressReporter built with 1f may post watched seconds. A DefaultTrackerFactory timer
 * must hand load and on-page seconds to the page's event controller. Queued work runs only when
 * the main looper is idled, so each check idles it before reading results.
 */
package tracking

import android.os.Looper
import app.js.bridge2.EventControllerImpl
import app.pages.Page
import app.tracking.ProgressReporter
import app.tracking.VastTrackingHandler
import app.vast.model.HyprVastAd
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.network.HttpNetworkController
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoProgressTrackerTest {
    /**
     * JUnit makes a new class instance for each test, so every test gets a fresh server, which
     * stop() shuts down afterwards.
     */
    private val server = MockWebServer().apply { start() }
    private val network = HttpNetworkController(RuntimeEnvironment.getApplication())
    private val page = Page(RuntimeEnvironment.getApplication())
    /**
     * Duration updates go to the server's /viewings, which the second test sees as /viewings/all;
     * parameters come back empty and client errors are dropped.
     */
    private val events = EventControllerImpl(
        page.engine, "distributor", "user",
        object : ParameterCollectorIf {
            override suspend fun getParameters() = JSONObject()
        },
        object : ClientErrorControllerIf {
            override fun sendClientError(hyprMXErrorType: app.image.cache.ErrorType, errorMessage: String, severity: Int) {}
        },
        network, DefaultThreadAssert()
    ).apply { setDurationUpdateEndpoint(server.url("/viewings").toString()) }

    @After
    fun stop() = server.shutdown()

    private fun paths(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        // Drains requests until none arrives for 500 ms, so each call waits at least that long;
        // the paths are sorted so that the order in which pixels fire does not matter.
        return generateSequence { server.takeRequest(500, TimeUnit.MILLISECONDS) }.map { it.path!! }.toList().sorted()
    }

    @Test
    fun playbackProgressFiresTheVastPixelsOfEachEventOnce() {
        // A pixel's path is its event name plus its offset, so a progress pixel at 2000 ms is
        // requested as /progress2000.
        fun tracking(event: String, offset: Long = 0) =
            JSONObject().put("event", event).put("value", server.url("/$event$offset").toString()).put("offset", offset)
        val ad = HyprVastAd.parser.parseJsonObject(JSONObject().put("Ad", JSONObject().put("Linear", JSONObject()
            .put("Duration", 10000)
            .put("Trackings", org.json.JSONArray(listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "close")
                .map { tracking(it) } + tracking("progress", 2000))))))
        val tracker = VideoProgressTracker()
        tracker.addTracker(VastTrackingHandler(ad, network, DefaultThreadAssert()))

        // Position 2600 of 10000 passes 0, the first quarter at 2500 and the 2000 ms progress
        // point; 2700 crosses nothing new and must not repeat them.
        tracker.onPlaybackProgress(10000, 2600)
        tracker.onPlaybackProgress(10000, 2700)
        assertEquals(listOf("/start0", "/firstQuartile0", "/progress2000").sorted(), paths())
        // Position 7600 passes the midpoint at 5000 and the third quartile at 7500.
        tracker.onPlaybackProgress(10000, 7600)
        assertEquals(listOf("/midpoint0", "/thirdQuartile0").sorted(), paths())
        // A rewind to 2000, then onEnd, onInterrupt and a double close, must together give exactly
        // one complete pixel and one close pixel.
        tracker.onPlaybackProgress(10000, 2000)
        tracker.onEnd()
        tracker.onInterrupt()
        tracker.close()
        tracker.close()
        assertEquals(listOf("/complete0", "/close0").sorted(), paths())
    }

    @Test
    fun progressIsReportedAsDurationWhenSampled() {
        val tracker = VideoProgressTracker()
        tracker.addTracker(ProgressReporter(events, 1f, "token", "all", DefaultThreadAssert()))
        tracker.addTracker(ProgressReporter(events, 0f, "token", "none", DefaultThreadAssert()))
        tracker.onPlaybackProgress(10000, 0)
        tracker.onPlaybackProgress(10000, 3000)
        shadowOf(Looper.getMainLooper()).idle()
        // Only the reporter built with 1f posts, and the 3000 ms position goes out as the string
        // "3" in the JSON body.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/viewings/all", request.path)
        assertEquals("3", JSONObject(request.body.readUtf8()).getString("duration"))
        // No second request may arrive: the 0f reporter sends nothing, and the 0 ms sample adds no
        // post.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun pageTimingIsReportedToThePage() {
        page.load("var reports = []; var HYPREventController = { sendWebTrafficTimeSpent: function(url, data) { reports.push(url + ' ' + data) } };")
        val timing = DefaultTrackerFactory(events).createTracker("http://page.test")
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(2000))
        timing.stop(Tracker.Reason.LOADED)
        // Trace: the 2 s before stop(LOADED) is page-load foreground time. The 1 s before
        // onForegroundChanged(true) is expected as on-page foreground time, and the 3 s before
        // onForegroundChanged(false) as background time.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1000))
        timing.onForegroundChanged(true)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(3000))
        timing.onForegroundChanged(false)
        timing.sendEvent()
        shadowOf(Looper.getMainLooper()).idle()
        // eval gives a quoted string with escaped quotes; both are undone before the report is
        // split at its first space into URL and JSON data.
        val report = page.eval("reports[0]").trim('"').replace("\\\"", "\"")
        val data = JSONObject(report.substringAfter(' '))
        assertEquals("http://page.test", report.substringBefore(' '))
        assertEquals(2.0, data.getJSONObject("page_load_time").getDouble("foreground"), 0.0)
        assertEquals(1.0, data.getJSONObject("time_on_page").getDouble("foreground"), 0.0)
        assertEquals(3.0, data.getJSONObject("time_on_page").getDouble("background"), 0.0)
        assertEquals("loaded", data.getString("reason"))
    }
}
