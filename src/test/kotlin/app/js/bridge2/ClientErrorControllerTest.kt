/*
 * Builds a ClientErrorController on a real page's script engine with /first as its starting
 * endpoint, so the page's scripts can call HYPRErrorController. The script sets a new endpoint and
 * severity threshold, then sends error captures, and the mock server shows what is posted. Only
 * captures at or above the threshold are posted; an endpoint that is not a URL is reported to the
 * endpoint set before it.
 */
package app.js.bridge2

import org.robolectric.RuntimeEnvironment
import app.image.cache.ErrorType
import app.pages.Page
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.network.HttpNetworkController
import kotlinx.coroutines.MainScope
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ClientErrorControllerTest {
    private val server = MockWebServer().apply { start() }
    private val page = Page(RuntimeEnvironment.getApplication())

    init {
        // The instance is not kept; it is built so the page's scripts can reach
        // HYPRErrorController.
        ClientErrorController(
            errorReportingEndpoint = server.url("/first").toString(),
            queryParams = object : ParameterCollectorIf {
                // Every posted report carries uid "user" from this collector.
                override suspend fun getParameters() = JSONObject().put("uid", "user")
            },
            jsEngine = page.engine,
            networkController = HttpNetworkController(RuntimeEnvironment.getApplication()),
            assert = DefaultThreadAssert(),
            scope = MainScope()
        )
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun postsOnlyErrorsThatReachTheConfiguredSeverity() {
        page.load(
            """HYPRErrorController.setErrorConfiguration("${server.url("/errors")}", 2);
               HYPRErrorController.sendClientErrorCapture("", "", "minor", 1);
               HYPRErrorController.sendClientErrorCapture("", "", "major", 2);"""
        )
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /errors", "${request.method} ${request.path}")
        val body = JSONObject(request.body.readUtf8())
        assertEquals("major", body.getString("errorMessage"))
        assertEquals(ErrorType.HYPRErrorTypeJsonValidation.ordinal.toString(), body.getString("errorTypeKey"))
        assertEquals("user", body.getString("uid"))
        // Waits 300 ms to confirm the severity-1 capture produces no second post.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun anInvalidEndpointIsReportedToThePreviousOne() {
        // "not a url" is rejected, so an HYPRErrorInvalidEndpoint report goes to the previous
        // endpoint, /first.
        page.load("""HYPRErrorController.setErrorConfiguration("not a url", 3);""")
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/first", request.path)
        assertEquals(
            ErrorType.HYPRErrorInvalidEndpoint.ordinal.toString(),
            JSONObject(request.body.readUtf8()).getString("errorTypeKey")
        )
    }
}
