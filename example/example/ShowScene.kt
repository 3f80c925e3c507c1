package example

import adservice.AdServiceStandIn
import android.app.Activity
import android.app.Application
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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import shadows.ShadowScriptWebView
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Initializes the SDK on the inventory (its "${PAGES}" is where the ad pages beside it are served),
 * loads the placement's ad and shows it: the activity the SDK asks Android for is launched, as the
 * host would, and the ad runs to its end. Prints what the placement's listener hears.
 */
fun showScene(inventoryPath: String, placementName: String) {
    val folder = File(inventoryPath).absoluteFile.parentFile
    val pages = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val file = File(folder, request.path!!.substringBefore('?').trimStart('/'))
                return if (file.isFile) MockResponse().setBody(file.readText()) else MockResponse().setResponseCode(404)
            }
        }
        start()
    }
    val inventory = File(inventoryPath).readText().replace("\${PAGES}", pages.url("").toString().trimEnd('/'))
    val service = AdServiceStandIn(inventory, "")
    HyprMXProperties.baseUrl = service.baseUrl()
    val app = RuntimeEnvironment.getApplication()
    var done = false
    fun runUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            ShadowScriptWebView.awaitIdle()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }
    try {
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
        runUntil("ad screen or close") { done || shadowOf(app as Application).peekNextStartedActivity() != null }
        shadowOf(app as Application).nextStartedActivity?.let { intent ->
            println("launching ${intent.component?.shortClassName}")
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        }
        runUntil("end of the ad") { done }
    } finally {
        service.close()
        pages.shutdown()
    }
}
