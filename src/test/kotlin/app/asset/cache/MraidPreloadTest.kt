/*
 * Preloads two MRAID offers from a mock server: one page calls pageReady and one never does. The
 * test then steps the main looper's clock and reads the MRAID preload parameters to see which
 * offers remain. The silent offer goes once its 5-second page-ready timeout runs out, with a
 * client error; the ready one stays until its 30-second hold timer ends. Timers on the main looper
 * fire only as advance moves that looper's clock.
 */
package app.asset.cache

import android.content.Context
import android.os.Looper
import app.cache.parameters.MraidPreloadParameterCollector
import app.image.cache.ErrorType
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
import shadows.ShadowScriptWebView

/** A6: MRAID offers preloaded into hidden WebViews, held by their page-ready and hold timers. */
@RunWith(RobolectricTestRunner::class)
class MraidPreloadTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Only "/ready" serves a page whose script calls pageReady; any other path gets a page with no
     * script, so its ready timer runs out.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/ready" -> MockResponse().setBody("<script>AndroidOfferViewerJavascriptInterface.pageReady();</script>")
                else -> MockResponse().setBody("<p>no script</p>")
            }
        }
        start()
    }
    /**
     * The Main dispatcher runs on the main looper, so the cache's coroutines and timers move only
     * when the test idles that looper.
     */
    private val cache = CacheFixture(context, CoroutineScope(SupervisorJob() + Dispatchers.Main))
    private val parameters = MraidPreloadParameterCollector(cache.mraid)

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * With these values, a ready offer is held 30 seconds and an offer that never signals
     * readiness is dropped after 5.
     */
    private fun offer(id: String, path: String) = JSONObject()
        .put("id", id)
        .put("type", "mraid")
        .put("reward_token", "token-$id")
        .put("preload_player_url", server.url(path).toString())
        .put("preloaded_mraid_page_ready_timeout", 5)
        .put("webview_timeout", 30)
        .toString()

    /**
     * Gives null when the collector leaves out the key, as it does once no preloaded MRAID ad
     * remains.
     */
    private fun preloaded() = runBlocking { parameters.getParameters() }.optJSONArray("preloaded_mraid_ads")

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun preloadedAdsStayUntilTheirTimersRunOut() {
        // The last argument is sent as a form-encoded POST body: {"uid":"user 1"} arrives as
        // uid=user+1, the space encoded as a plus.
        cache.bridge.onMraidOfferToPreload(offer("a1", "/ready"), "ready", 1L, """{"uid":"user 1"}""")
        cache.bridge.onMraidOfferToPreload(offer("a2", "/silent"), "silent", 2L, "{}")
        // Idling starts both queued page loads; the two requests can arrive in either order, so
        // the one for "/ready" is picked out.
        shadowOf(Looper.getMainLooper()).idle()
        val request = List(2) { server.takeRequest() }.single { it.path == "/ready" }
        // Waits for the hidden WebViews' scripts to run, so a1's pageReady has been called before
        // the checks.
        ShadowScriptWebView.awaitIdle()

        assertEquals("POST", request.method)
        assertEquals("uid=user+1", request.body.readUtf8())
        val ads = preloaded()!!
        assertEquals(2, ads.length())
        assertEquals("a1", ads.getJSONObject(0).getString("ad_id"))
        assertEquals(1L, ads.getJSONObject(0).getLong("placement_id"))
        // The time left is told in whole seconds of the wall clock, which the test's looper does not move.
        assertTrue(ads.getJSONObject(0).getLong("time_to_expiration") in 25L..30L)

        // At 4 seconds both offers remain (4 < 5); one more second reaches a2's 5-second timeout,
        // so only a1 remains and one error of unspecified type names placement "silent".
        advance(4)
        assertEquals(2, preloaded()!!.length())
        advance(1)
        assertEquals("a1", preloaded()!!.getJSONObject(0).getString("ad_id"))
        assertEquals(1, preloaded()!!.length())
        assertEquals(listOf(ErrorType.HYPRErrorTypeUnspecified), cache.errors.types)
        assertEquals("Page load timeout. pageReady was not called for placement name - silent.", cache.errors.messages[0])

        // 5 + 24 = 29 seconds keeps a1 inside its 30-second hold; the next second ends it, and the
        // collector then omits the key rather than giving an empty array.
        advance(24)
        assertEquals(1, preloaded()!!.length())
        advance(1)
        assertFalse(runBlocking { parameters.getParameters() }.has("preloaded_mraid_ads"))
    }
}
