/*
 * Tests an event controller that posts offer completions, duration updates and sharing requests
 * over HTTP, and forwards web-traffic and pixel calls into a script page. Each test gets a
 * controller built on a page engine, a parameter collector that adds a fixed "device" field, an
 * error reporter that records reported error types in a shared list, and a real network
 * controller. The base URL global is pointed at the mock server before the controller is built.
 * Tests queue one server response per expected request, call the controller, then check the
 * recorded requests, the returned result and the recorded errors.
 */
package app.js.bridge2

import app.image.cache.ErrorType
import app.pages.Page
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.network.HttpNetworkController
import com.hyprmx.android.sdk.utility.HyprMXProperties
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EventControllerImplTest {
    /**
     * The server starts as the test instance is built, so its address exists before the
     * initializer below reads it; it is shut down after each test.
     */
    private val server = MockWebServer().apply { start() }
    private val page = Page(RuntimeEnvironment.getApplication())
    private val errors = mutableListOf<ErrorType>()
    private val events = run {
        // This is set before the controller exists, so the default completion endpoint resolves to
        // the mock server; trimEnd drops the trailing slash that url("") gives, so joined paths
        // such as "/offer_completion/complete" carry no double slash.
        HyprMXProperties.baseUrl = server.url("").toString().trimEnd('/')
        EventControllerImpl(
            page.engine, "distributor", "user",
            object : ParameterCollectorIf {
                // These parameters end up in the posted completion body, which is why the "device"
                // field is found there.
                override suspend fun getParameters() = JSONObject().put("device", "test")
            },
            object : ClientErrorControllerIf {
                override fun sendClientError(hyprMXErrorType: ErrorType, errorMessage: String, severity: Int) {
                    // Only the type is recorded; message and severity are dropped, so tests can
                    // compare types only.
                    errors.add(hyprMXErrorType)
                }
            },
            HttpNetworkController(RuntimeEnvironment.getApplication()),
            DefaultThreadAssert()
        )
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun completionIsPostedAndItsAnswerGivesTheResult() {
        // Responses are handed out in queue order, one for each of the three sends below: 200,
        // then 202, then 500.
        server.enqueue(MockResponse().setResponseCode(200))
        server.enqueue(MockResponse().setResponseCode(202))
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(CompletionResult.Success, runBlocking { events.sendCompletionRequest("u", "reward", "custom", "v1") })
        // The first recorded request is checked for the default completion path, then its body for
        // the reward token, the user id given at construction and the collector's field.
        val body = JSONObject(server.takeRequest().also { assertEquals("/offer_completion/complete", it.path) }.body.readUtf8())
        assertEquals("reward", body.getString("reward_token"))
        assertEquals("user", body.getString("uid"))
        assertEquals("test", body.getString("device"))
        // A 202 answer still yields Success but makes the controller report the
        // post-offer-questions-not-supported error, which is the only error in the list.
        assertEquals(CompletionResult.Success, runBlocking { events.sendCompletionRequest("u", "reward", "custom", "v1") })
        assertEquals(listOf(ErrorType.HYPRErrorTypePostOfferQuestionsNotSupported), errors)
        // The 500 answer gives a Failure result instead of Success.
        assertTrue(runBlocking { events.sendCompletionRequest("u", "reward", "custom", "v1") } is CompletionResult.Failure)
    }

    @Test
    fun anInvalidEndpointIsReportedAndTheLastValidOneKept() {
        // One response for the single completion request made at the send below.
        server.enqueue(MockResponse())
        // An unparsable URL is reported as an invalid endpoint; this call and the one at 71 give
        // the count of 2.
        events.setCompletionEndpoint("no url")
        events.setCompletionEndpoint(server.url("/done").toString())
        // A bad value after a valid one does not replace it, so the send still goes to "/done".
        events.setCompletionEndpoint("still no url")
        runBlocking { events.sendCompletionRequest("u", "reward", "custom", "v1") }
        assertEquals("/done", server.takeRequest().path)
        assertEquals(2, errors.count { it == ErrorType.HYPRErrorInvalidEndpoint })
    }

    @Test
    fun durationUpdateAndSharingGoToTheirEndpoints() {
        // One response for the duration PUT and one for the sharing POST.
        repeat(2) { server.enqueue(MockResponse()) }
        // The viewing id "42" becomes the path segment and "12" the body's duration field.
        events.sendDurationUpdate("token", "42", "12")
        // Idling the main looper runs the queued update; takeRequest then waits up to five seconds
        // for the network call.
        shadowOf(Looper.getMainLooper()).idle()
        val duration = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("PUT /viewings/42", "${duration.method} ${duration.path}")
        assertEquals("12", JSONObject(duration.body.readUtf8()).getString("duration"))

        events.setSharingEndpoint(server.url("/shared").toString())
        // The lambda is invoked with the runBlocking scope and posts to the sharing endpoint set
        // just before.
        runBlocking { SharingRequestLambda(events, JSONObject().put("network", "mail"))(this) }
        val sharing = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /shared", "${sharing.method} ${sharing.path}")
    }

    @Test
    fun webTrafficAndPixelsReachThePageEventController() {
        // Each controller method pushes a line to calls, so the test can read back what was
        // invoked and in what order.
        page.load(
            """var calls = [];
               var HYPREventController = {
                 sendWebTrafficVisitEvent: function(url, id) { calls.push("visit " + url + " " + id) },
                 sendWebTrafficTimeSpent: function(url, data) { calls.push("time " + url + " " + JSON.parse(data).seconds) },
                 sendPixelTrackingEvents: function(tags) { calls.push("pixels " + tags) }
               };"""
        )
        // The single quote in the URL arrives intact, so the script call the controller builds
        // must carry it without breaking.
        events.sendWebTrafficVisit("http://a.test/'x", "v1")
        events.sendWebTrafficTimeSpent("http://a.test", JSONObject().put("seconds", 3))
        events.sendPixelTrackingEvents("[\"http://p.test\"]")
        // The calls are delivered through the main looper, so it is idled before reading calls.
        shadowOf(Looper.getMainLooper()).idle()
        // eval returns JSON, so the joined string comes back quoted and the tag array's quotes
        // escaped.
        assertEquals(
            "\"visit http://a.test/'x v1|time http://a.test 3|pixels [\\\"http://p.test\\\"]\"",
            page.eval("calls.join('|')")
        )
        // None of the three forwarded calls reports an error.
        assertTrue(errors.isEmpty())
    }
}
