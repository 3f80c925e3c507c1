/*
 * Runs the event tracker end to end on Robolectric against a MockWebServer that answers every
 * request with an empty default response. Tracker and transmitter post to the same local URL and
 * share one single-thread executor. The events are tracked in file order, then flushed. The main
 * looper is pumped until the tracker reports idle, which gives up after 20 seconds. Then the
 * recorded requests and the files still in the cache folder are printed.
 */
package example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.ogury.analytics.DispatchPolicy
import com.ogury.analytics.Event
import com.ogury.analytics.EventConfig
import com.ogury.analytics.EventConstants
import com.ogury.analytics.EventEndpoint
import com.ogury.analytics.EventTracker
import com.ogury.analytics.TaskExecutor
import com.ogury.analytics.TransmitterConfig
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Tracks the events of a file (lines "ENDPOINT_ID PAYLOAD"; endpoint 1 sends at once, 2 spools)
 * against a local HTTP endpoint, flushes, and prints what the endpoint received and what is left
 * spooled.
 */
fun analyticsScene(eventsFile: String) {
    // Robolectric's shadow makes the active network report a Wi-Fi transport, so any transport
    // check in the tracker sees Wi-Fi.
    val context = RuntimeEnvironment.getApplication()
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)

    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse()
    }
    server.start()
    // Both the event config and the transmitter config get this URL, so every send lands on the
    // same local server.
    val url = server.url("/events").toString()
    // This single worker thread is shut down at the end through its delegate.
    val executor = TaskExecutor(Executors.newSingleThreadExecutor())
    EventTracker.init(context, EventConfig(url, "example-key", listOf(EventEndpoint(1, 1), EventEndpoint(2, 0)), executor),
        DispatchPolicy(1024, false, true), TransmitterConfig(url, executor, "example", "1.0", 1))
    // Blank lines are skipped, and the rest are split at the first space only, so a payload may
    // contain spaces. A line with no space fails the destructuring, and a non-numeric id fails
    // toInt.
    File(eventsFile).readLines().filter { it.isNotBlank() }.forEach {
        val (id, payload) = it.trim().split(" ", limit = 2)
        EventTracker.track(Event(payload, id.toInt()))
    }
    EventTracker.instance.flush()
    // The wait is capped at 20 seconds; past that the scene prints whatever arrived, without an
    // error.
    val end = System.currentTimeMillis() + 20_000
    // Idling the main looper runs work posted to it, and the short sleep lets the executor thread
    // make progress between passes.
    while (!EventTracker.isIdle() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    println("endpoint received ${server.requestCount} request(s):")
    while (true) {
        // A zero timeout returns null as soon as the recorded queue is empty, which ends the loop.
        val request = server.takeRequest(0, TimeUnit.MILLISECONDS) ?: break
        println("  ${request.method} ${request.path} (${request.bodySize} bytes)")
        request.body.readUtf8().lines().filter { it.isNotEmpty() }.forEach { println("    $it") }
    }
    // listFiles gives null when the folder does not exist; orEmpty turns that into "none".
    val left = File(context.filesDir, EventConstants.cacheFolder).listFiles().orEmpty()
    println("left spooled: ${if (left.isEmpty()) "none" else left.joinToString { "${it.name} (${it.length()} bytes)" }}")
    server.shutdown()
    executor.delegate.shutdown()
}
