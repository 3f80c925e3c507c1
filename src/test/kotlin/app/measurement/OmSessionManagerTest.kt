/*
 * Tests a measurement session manager that downloads a measurement script from the mock server,
 * then starts a session on an ad view using the verification resources of a parsed VAST ad. The
 * session keeps registered obstructions, records media events from a video progress tracker, and
 * clears obstructions when it ends. The helper started polls, running main-looper tasks and then
 * trying startSession each round, because startSession returns false until the script has arrived.
 * Sessions are inspected through the manager's omAdSession and its adSession.
 */
package app.measurement

import android.os.Looper
import android.view.View
import android.webkit.WebView
import app.vast.model.HyprVastAd
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import com.hyprmx.android.sdk.network.HttpNetworkController
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tracking.VideoProgressTracker
import a.c.a.a.a.d.g as FriendlyObstructionPurpose

@RunWith(RobolectricTestRunner::class)
class OmSessionManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start() }
    /**
     * One verification vendor with a single JavaScript resource, whose URL the session context
     * must carry.
     */
    private val vastAd = HyprVastAd.parser.parseJsonObject(JSONObject(
        """{"Ad": {"AdVerifications": [{"vendor": "v", "JavaScriptResources": [{"value": "https://verify.test/v.js", "apiFramework": "omid", "browserOptional": true}]}]}}"""))

    @After
    fun stop() = server.shutdown()

    /**
     * Each manager fetches its script from "/omsdk.js" on the mock server; the partner name
     * defaults to "partner".
     */
    private fun manager(name: String = "partner") =
        OmSessionManager.create(context, name, "1.0", server.url("/omsdk.js").toString(), HttpNetworkController(context), DefaultThreadAssert())

    /** Starts a session once the measurement script has arrived. */
    private fun started(manager: OmSessionController, view: View): Boolean {
        // Retries every 20 ms for up to five seconds and returns false if no session started.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (manager.startSession(view, vastAd, "custom")) return true
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun aSessionStartsOnTheAdViewTakesObstructionsRecordsMediaEventsAndEnds() {
        server.enqueue(MockResponse().setBody("var omid = {};"))
        val manager = manager() as OmSessionManager
        val adView = WebView(context)
        val closeButton = View(context)
        assertTrue(started(manager, adView))
        // A second start on the same manager returns false while a session is open.
        assertFalse(manager.startSession(adView, vastAd, "custom"))

        val session = manager.omAdSession!!.adSession!!
        assertEquals(adView, session.adView)
        assertEquals("https://verify.test/v.js", session.context.verificationScriptResources.single().resourceUrl.toString())
        // The session keeps a map from each registered view to its purpose.
        manager.registerObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null)
        assertEquals(mapOf(closeButton to FriendlyObstructionPurpose.CLOSE_AD), session.obstructions)

        val tracker = VideoProgressTracker()
        tracker.addTracker(manager.createVideoEvents(1f, 0f)!!)
        // With duration 10000 ms, position 100 gives start; position 5100 passes both 2500 and
        // 5000, so firstQuartile and midpoint fire in one update, while 7500 is never reached and
        // no thirdQuartile appears.
        tracker.onPlaybackProgress(10000, 100)
        tracker.onPlaybackProgress(10000, 5100)
        tracker.onPause()
        tracker.onResume()
        tracker.onEnd()
        // Ending adds sessionFinish and removes all obstructions.
        manager.endSession()
        assertEquals(
            listOf("sessionStart", "start", "firstQuartile", "midpoint", "pause", "resume", "complete", "sessionFinish"),
            session.e_3.events
        )
        assertTrue(session.obstructions.isEmpty())
    }

    @Test
    fun noSessionWithoutTheScriptOrAPartner() {
        // A 404 means the script never arrives, so no session starts.
        server.enqueue(MockResponse().setResponseCode(404))
        assertFalse(started(manager(), WebView(context)))
        server.enqueue(MockResponse().setBody("var omid = {};"))
        // An empty partner name gives no session even though the script is served.
        assertFalse(started(manager(name = ""), WebView(context)))
    }
}
