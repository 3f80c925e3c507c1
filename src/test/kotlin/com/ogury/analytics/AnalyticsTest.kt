/*
 * Exercises event tracking, spooling of events to files, settings fetches, payload upload with its
 * notification, and advertising-id headers, all against a MockWebServer under Robolectric. setUp
 * nulls the static singletons so no state from an earlier test leaks in, sets the shadow network
 * to Wi-Fi and starts the server. Background work runs on one single-thread TaskExecutor that
 * tearDown shuts down. Tests enqueue responses, trigger work, then read requests in order with
 * request and body, and inspect the spool folder. Every wait goes through waitFor, which idles the
 * main looper between checks.
 */
package com.ogury.analytics

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import okhttp3.mockwebserver.Dispatcher as ServerDispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import java.awt.image.BufferedImage

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * A single thread, so tasks given to it run one at a time in submission order.
     */
    private val executor = TaskExecutor(Executors.newSingleThreadExecutor())
    /**
     * A getter, so the File is rebuilt from filesDir on each read.
     */
    private val spoolDir get() = File(context.filesDir, EventConstants.cacheFolder)

    @Before
    fun setUp() {
        EventTracker.instance = null
        EventTracker.pendingEvents = null
        SettingsController.instance = null
        BackoffStore.sharedInstance = null
        PolicyTracker.instance = null
        // The default connection for every test; a test can call network with no arguments to have
        // no transport at all.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
        executor.delegate.shutdownNow()
    }

    /**
     * Builds capabilities with exactly the given transport types and sets them on the active
     * network; with no arguments the network has no transport.
     */
    private fun network(vararg transports: Int) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * The main looper is idled before each check, so work that background tasks posted to it
     * counts toward the condition; after 10 s of wall time it fails with a message naming what was
     * awaited.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /**
     * One response per code, served in the order given.
     */
    private fun respond(vararg codes: Int) = codes.forEach { server.enqueue(MockResponse().setResponseCode(it)) }

    /**
     * The event endpoint and the transmitter use the same URL and the shared executor.
     */
    private fun startTracker(kind: Int, policy: DispatchPolicy = DispatchPolicy(0, false, true)) {
        val url = server.url("/events").toString()
        EventTracker.init(context, EventConfig(url, "key", listOf(EventEndpoint(1, kind)), executor), policy,
            TransmitterConfig(url, executor, "app", "1.0", 7))
    }

    /**
     * Returns only once the tracker reports idle after the flush.
     */
    private fun flush() {
        EventTracker.instance.flush()
        waitFor("the flush") { EventTracker.isIdle() }
    }

    /**
     * Polls takeRequest with a 1 ms timeout inside waitFor so the main looper keeps being idled
     * while waiting; each call consumes and returns the next recorded request.
     */
    private fun request(): RecordedRequest {
        var request: RecordedRequest? = null
        waitFor("a request") { request = server.takeRequest(1, TimeUnit.MILLISECONDS); request != null }
        return request!!
    }

    private fun body() = request().body.readUtf8()

    /**
     * listFiles returns null when the folder is missing or is not a directory, and orEmpty turns
     * that into an empty list.
     */
    private fun spooled() = spoolDir.listFiles().orEmpty().map { it.readText() }

    @Test
    fun eventTrackedBeforeInitIsSentDirectlyWithTheHeaders() {
        respond(200)
        // The event is tracked before init and must still be posted once the tracker starts, with
        // a newline appended to its payload.
        EventTracker.track(Event("""{"n":"open"}""", 1))
        startTracker(kind = 1)
        val request = request()
        assertEquals("POST", request.method)
        assertEquals("{\"n\":\"open\"}\n", request.body.readUtf8())
        assertEquals("analytics", request.getHeader(PayloadKeys.SDK_NAME))
        assertEquals("app", request.getHeader(PayloadKeys.APP_NAME))
        // The flush adds no second request and leaves nothing spooled.
        flush()
        assertEquals(1, server.requestCount)
        assertEquals(emptyList<String>(), spooled())
    }

    @Test
    fun failedDirectSendIsSpooledThenSent() {
        // The first attempt gets 500 and the retry gets 200, so the same body is posted twice and
        // the spool file is then removed.
        respond(500, 200)
        startTracker(kind = 1)
        EventTracker.track(Event("a", 1))
        assertEquals("a\n", body())
        assertEquals("a\n", body())
        waitFor("the spool file to go") { spooled().isEmpty() }
        flush()
        assertEquals(2, server.requestCount)
    }

    @Test
    fun spoolRotatesPastTheSizeLimitAndSendsEachFile() {
        respond(200, 200)
        startTracker(kind = 0, policy = DispatchPolicy(1024, false, true))
        // Each event is 599 characters, or 600 bytes with its newline. After "a" the file holds
        // 600 bytes, still under 1024, so "b" is appended and brings it to 1200; "c" then starts a
        // second file.
        val events = listOf("a", "b", "c").map { it.repeat(599) }
        events.forEach { EventTracker.track(Event(it, 1)) }
        // the first file passed 1024 bytes with two events, so the third opened a new one
        assertEquals(events[0] + "\n" + events[1] + "\n", body())
        waitFor("the third event written") { EventTracker.instance.pendingSends == 0 && spooled() == listOf(events[2] + "\n") }
        // The checkpoint preference reads 600, the byte size of the third event's line.
        assertEquals(600L, EventTracker.instance.storage.checkpoint.let { it.preferences.getLong(it.key, -1) })
        flush()
        assertEquals(events[2] + "\n", body())
        assertEquals(emptyList<String>(), spooled())
    }

    /**
     * The expiry lies one hour ahead; a token other than "key" does not match the key the
     * controller is built with.
     */
    private fun settingsJson(token: String, policy: Int = 0) = JSONObject().put("token", token).put("clientId", "c1")
        .put("expiresAt", System.currentTimeMillis() + 3_600_000).put("policy", policy).toString()

    private fun startSettings(): SettingsController {
        val controller = SettingsController(context, server.url("/settings").toString(), "key", executor)
        controller.start()
        return controller
    }

    @Test
    fun settingsRefusedOnWrongTokenThenStoredAppliedOnNextStartAndFetchedEveryInterval() {
        // Three responses in order: a wrong token, the right token with policy 30, then a 500.
        server.enqueue(MockResponse().setBody(settingsJson("other")))
        server.enqueue(MockResponse().setBody(settingsJson("key", 30)))
        respond(500)
        val first = startSettings()
        // The first response is refused, so the active token stays empty.
        waitFor("the first fetch") { server.requestCount == 1 && !first.loader.busy }
        assertEquals("", first.active.token)

        // refresh takes the second response, which is accepted and saved under SETTINGS_KEY.
        first.refresh()
        waitFor("the settings saved") { first.store.getPreferences().contains(SettingsStore.SETTINGS_KEY) }
        assertEquals("key", first.active.token)

        // A new controller whose own fetch fails with 500 still has the saved token and client id
        // applied.
        val next = startSettings()
        waitFor("the failed fetch") { server.requestCount == 3 && !next.loader.busy }
        assertEquals("key", next.active.token)
        assertEquals("c1", next.active.clientId)

        // Each round enqueues one response and advances the looper 30 minutes, expecting exactly
        // one more fetch, for request counts 4, 5 and 6.
        repeat(3) { n ->
            server.enqueue(MockResponse().setBody(settingsJson("key", 30)))
            shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.MINUTES)
            waitFor("refetch ${n + 1}") { server.requestCount == 4 + n && !next.loader.busy }
        }
    }

    private fun client(canceller: NotificationCanceller? = null) =
        AnalyticsClient(context, TransmitterConfig(server.url("/upload").toString(), executor, "app", "1.0", 7), "key", canceller)

    private fun settings() = RemoteSettings.Builder().apply { settings.token = "tok"; settings.clientId = "c9" }.build()

    @Test
    fun payloadIsBuiltFromTheDataAndUploaded() {
        respond(200)
        val client = client()
        client.upload(settings())
        // The uploaded body is JSON carrying the token and client id from the settings.
        val json = JSONObject(body())
        assertEquals("tok", json.getString("token"))
        assertEquals("c9", json.getString("clientId"))
        waitFor("the upload to settle") { !client.manager.sending }
        assertFalse(client.manager.hasPending())
    }

    /**
     * Encodes a 4 by 4 ARGB image as PNG bytes with ImageIO, for the icon response.
     */
    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", out)
        return out.toByteArray()
    }

    @Test
    fun uploadNotificationIsShownThenCancelled() {
        val icon = png()
        val shown = CountDownLatch(1)
        // Serves the icon at once, but holds every other request until shown is counted down, or
        // for at most 10 s, so the upload is still in flight while the notification is checked.
        server.dispatcher = object : ServerDispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/icon.png") return MockResponse().setBody(Buffer().write(icon))
                shown.await(10, TimeUnit.SECONDS)
                return MockResponse()
            }
        }
        // A separate executor for the notification, shut down at the end of this test.
        val config = NotificationConfig(1, 0, server.url("/icon.png").toString(), "Uploading", "data",
            TaskExecutor(Executors.newSingleThreadExecutor()))
        val client = client(NotificationCanceller(context, config))
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        client.upload(settings())
        waitFor("the notification") { manager.allNotifications.size == 1 }
        assertEquals("Uploading", shadowOf(manager.allNotifications[0]).contentTitle)
        // Releases the held upload; once sending ends, the notification must be cancelled.
        shown.countDown()
        waitFor("the upload") { !client.manager.sending }
        assertEquals(0, manager.allNotifications.size)
        config.executor.delegate.shutdownNow()
    }

    @Test
    fun notificationWhoseIconDidNotDecodeStillHasASmallIcon() {
        val config = NotificationConfig(1, 0, server.url("/icon.png").toString(), "Uploading", "data", executor)
        // A null bitmap, as when the icon fails to decode; the notification is still posted and
        // must have a small icon.
        NotificationImageCallback(NotificationCanceller(context, config)).onBitmapLoaded(null)
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertNotNull(manager.allNotifications.single().smallIcon)
    }

    @Test
    fun advertisingIdIsFetchedAndSentInTheHeaders() {
        var received: String? = null
        AaidFetcher(context).fetch(executor, false, object : AaidFetcher.AaidCallback {
            override fun onAaidReceived(fetcher: AaidFetcher, aaid: com.ogury.core.internal.aaid.OguryAaid) {
                assertTrue(aaid.isAdTrackingEnabled)
                received = aaid.id
            }
            override fun onAaidError(fetcher: AaidFetcher, error: Exception, code: Int) = throw error
        })
        waitFor("the advertising id") { received != null }
        // Headers built after the fetch must carry the same advertising id.
        val headers = AnalyticsParams(context, "app", "1.0", 7).getValues()
        assertEquals(received, headers[PayloadKeys.ADVERTISING_ID])
    }

    @Test
    fun withoutNetworkEventsStaySpooledAndGoOnTheNextStart() {
        // With no transport the flush sends nothing and the event stays in the spool.
        network()
        startTracker(kind = 1)
        EventTracker.track(Event("a", 1))
        flush()
        assertEquals(0, server.requestCount)
        assertEquals(listOf("a\n"), spooled())

        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        respond(200)
        // Starting the tracker again, now on cellular, posts the spooled event and then removes
        // the file.
        startTracker(kind = 1)
        assertEquals("a\n", body())
        waitFor("the spool file to go") { spooled().isEmpty() }
    }

    @Test
    fun spooledFileRefusedWithHttp500IsKeptAndRetriedOnFlush() {
        // Both sends are refused: the first after tracking, the second on the flush.
        respond(500, 500)
        startTracker(kind = 0)
        EventTracker.track(Event("a", 1))
        assertEquals("a\n", body())
        val tracker = (EventTracker.instance.dispatcher as DefaultDispatcher).tracker
        waitFor("the refusal") { tracker.entries.values.single().status == 3 }
        flush()
        assertEquals("a\n", body())
        // After two refusals the single entry keeps status 3 with a retry count of 1, and its file
        // stays in the spool.
        assertEquals(listOf(3 to 1), tracker.entries.values.map { it.status to it.retries })
        assertEquals(listOf("a\n"), spooled())
    }

    @Test
    fun spoolThatCannotTakeTheWriteStillLetsTheFlushEnd() {
        // A plain file where the spool folder should be, so the spool cannot be written; the flush
        // must still finish with no pending sends and no request.
        spoolDir.writeText("not a folder")
        startTracker(kind = 0)
        EventTracker.track(Event("a", 1))
        flush()
        assertEquals(0, EventTracker.instance.pendingSends)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun eventWithoutPayloadDoesNotHoldTheFlush() {
        startTracker(kind = 1)
        // An event with a null payload must not leave the sender busy after the flush, and nothing
        // is sent.
        EventTracker.track(Event(null, 1))
        flush()
        assertFalse(EventTracker.instance.sender.isBusy)
        assertEquals(0, server.requestCount)
    }
}
