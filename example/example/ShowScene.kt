package example

import adservice.AdServiceStandIn
import android.app.Activity
import android.app.Application
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMX
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.core.HyprMXInitializationListener
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.RewardedPlacementListener
import com.hyprmx.android.sdk.utility.HyprMXProperties
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import shadows.ShadowScriptWebView
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import a.c.a.a.a.d.b as MeasurementSession

/**
 * Initializes the SDK on the inventory (its "${PAGES}" is where the ad pages beside it are served),
 * loads the placement's ad and shows it: the activity the SDK asks Android for is launched, as the
 * host would, the app goes to the background and comes back, and the ad runs to its end, the device
 * playing a video that the screen shows. Prints what the placement's listener hears and each page
 * served, then the measurement sessions and the requests the ad server heard.
 */
fun showScene(inventoryPath: String, placementName: String) {
    // absoluteFile makes parentFile non-null even for a bare file name.
    val folder = File(inventoryPath).absoluteFile.parentFile
    // The dispatcher runs on the server's threads while the scene reads this list, so a
    // copy-on-write list is used.
    val served = CopyOnWriteArrayList<String>()
    val pages = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                println("pages served: ${request.path}")
                served += request.path!!
                // The query is dropped and the leading "/" trimmed, so the path resolves under the
                // inventory's folder.
                val file = File(folder, request.path!!.substringBefore('?').trimStart('/'))
                return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes())) else MockResponse().setResponseCode(404)
            }
        }
        start()
    }
    // The base URL loses its trailing "/", so "${PAGES}/x" ends up with a single slash.
    val inventory = File(inventoryPath).readText().replace("\${PAGES}", pages.url("").toString().trimEnd('/'))
    // Without a measurement entry, the video wait below doesn't wait for its script.
    val measurementScript = JSONObject(inventory).optJSONObject("measurement")?.getString("url")
    val service = AdServiceStandIn(inventory, "")
    HyprMXProperties.baseUrl = service.baseUrl()
    val app = RuntimeEnvironment.getApplication()
    // The device's storage, with room for the ad's video, and its media player, which reads any video as 10 s long.
    ShadowStatFs.registerStats(Environment.getDataDirectory().path, 100_000, 100_000, 100_000)
    // Every source reads as 10,000 ms long and prepares with no delay.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
    var done = false
    // Each round lets the page script settle and moves the looper 100 ms. After 30 s of real time,
    // check throws "no WHAT".
    fun runUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            ShadowScriptWebView.awaitIdle()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }
    try {
        // null until a callback answers; false on failure still ends the wait.
        var initialized: Boolean? = null
        HyprMX.initialize(app, "example-distributor", "example-user", ConsentStatus.CONSENT_GIVEN,
            object : HyprMXInitializationListener {
                override fun setInitializationComplete() { initialized = true }
                override fun setInitializationFailed() { initialized = false }
            })
        runUntil("initialization") { initialized != null }
        println("state: ${HyprMX.getInitializationState()}")
        var loaded = false
        val placement = HyprMX.getPlacement(placementName).setPlacementListener(object : RewardedPlacementListener {
            // Both availability answers set loaded, so showAd is called even when no ad is
            // available.
            override fun onAdAvailable(placement: Placement) { println("onAdAvailable ${placement.name}"); loaded = true }
            override fun onAdNotAvailable(placement: Placement) { println("onAdNotAvailable ${placement.name}"); loaded = true }
            override fun onAdExpired(placement: Placement) = println("onAdExpired ${placement.name}")
            override fun onAdStarted(placement: Placement) = println("onAdStarted ${placement.name}")
            override fun onAdClosed(placement: Placement, finished: Boolean) {
                println("onAdClosed ${placement.name} finished=$finished")
                done = true
            }
            override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) =
                println("onAdDisplayError ${placement.name} $hyprMXError")
            override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) =
                println("onAdRewarded ${placement.name} $rewardName $rewardValue")
        })
        placement.loadAd()
        runUntil("answer to loadAd") { loaded }
        placement.showAd()
        // Robolectric only records the activity the SDK starts. peek leaves the intent in place
        // for the line below.
        runUntil("ad screen or close") { done || shadowOf(app as Application).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent; it is null when the ad closed without asking for a
        // screen.
        val screen = shadowOf(app as Application).nextStartedActivity?.let { intent ->
            println("launching ${intent.component?.shortClassName}")
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        }
        screen?.let {
            // The host's part: while the ad shows, the app goes to the background and comes back.
            ShadowScriptWebView.awaitIdle()
            it.pause()
            println("app went to the background")
            it.resume()
            println("app came back")
        }
        // The first VideoView in a depth-first walk of the window.
        screen?.get()?.window?.decorView?.let(::videoViews)?.firstOrNull()?.let { video ->
            // The device's part: the video is prepared with a duration of 10 s and plays a second at a time to its end.
            runUntil("video") { shadowOf(video).videoPath != null && (measurementScript == null || served.any(measurementScript::endsWith)) }
            shadowOf(video).setDuration(10_000)
            // Prepared by hand with a null player, as the device's decoder would report it.
            shadowOf(video).onPreparedListener.onPrepared(null)
            // 0..10 is inclusive: 11 seeks from 0 to 10,000 ms, each followed by 1 s of looper
            // time.
            for (second in 0..10) {
                video.seekTo(second * 1000)
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                ShadowScriptWebView.awaitIdle()
            }
            println("video played to its end")
            shadowOf(video).onCompletionListener.onCompletion(null)
        }
        // Only onAdClosed sets done.
        runUntil("end of the ad") { done }
        screen?.pause()?.stop()?.destroy()
        MeasurementSession.sessions.forEach { println("measurement session on ${it.adView.javaClass.simpleName}: ${it.e_3.events}") }
        // Each request is cut to 160 characters.
        service.requests().forEach { println("ad server heard: ${it.take(160)}") }
    } finally {
        // Runs even when a runUntil check throws, so neither server is left open.
        service.close()
        pages.shutdown()
    }
}

/**
 * Children are visited in order, depth first.
 */
private fun videoViews(view: View): List<VideoView> = when (view) {
    is VideoView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { videoViews(view.getChildAt(it)) }
    else -> emptyList()
}
