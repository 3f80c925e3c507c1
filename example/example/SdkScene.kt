package example

import adservice.AdServiceStandIn
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMX
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.core.HyprMXInitializationListener
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementListener
import com.hyprmx.android.sdk.utility.HyprMXProperties
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import shadows.ShadowScriptWebView

/**
 * Initializes the SDK against the stand-in ad server holding the inventory, prints the state and
 * the placements, then loads an ad for each and prints what the placement listener hears.
 */
fun sdkScene(inventory: String) {
    val context = RuntimeEnvironment.getApplication()
    val core = context.assets.open("sdk_core.min.js").bufferedReader().use { it.readText() }
    AdServiceStandIn(inventory, core).use { server ->
        HyprMXProperties.baseUrl = server.baseUrl()
        // Both callbacks set this flag, so the wait ends on success or failure. The printed state
        // tells which one happened.
        var initialized = false
        HyprMX.initialize(context, "example-distributor", "example-user", ConsentStatus.CONSENT_STATUS_UNKNOWN,
            object : HyprMXInitializationListener {
                override fun setInitializationComplete() { initialized = true; println("listener: initialization complete") }
                override fun setInitializationFailed() { initialized = true; println("listener: initialization failed") }
            })
        // If ten seconds pass without a callback, the scene goes on anyway and prints whatever
        // state the SDK is in.
        awaitScript { initialized }
        println("state: ${HyprMX.getInitializationState()}")

        // An inventory without a "placements" array yields an empty list. No loads are made then,
        // and the later wait ends at once because 0 >= 0. An entry without "name" makes getString
        // throw.
        val names = JSONObject(inventory).optJSONArray("placements")
            ?.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("name") } }.orEmpty()
        // This counts callbacks, not placements. A placement that hears two events adds 2, so the
        // wait can end before every placement has answered.
        var answers = 0
        val listener = object : PlacementListener {
            fun heard(what: String, placement: Placement) { answers++; println("listener: $what ${placement.name}") }
            override fun onAdAvailable(placement: Placement) = heard("ad available", placement)
            override fun onAdNotAvailable(placement: Placement) = heard("ad not available", placement)
            override fun onAdExpired(placement: Placement) = heard("ad expired", placement)
            override fun onAdStarted(placement: Placement) = heard("ad started", placement)
            override fun onAdClosed(placement: Placement, finished: Boolean) = heard("ad closed (finished=$finished)", placement)
            override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) = heard("display error $hyprMXError", placement)
        }
        for (name in names) {
            val placement = HyprMX.getPlacement(name)
            println("placement: $name type=${placement.type}")
            placement.setPlacementListener(listener).loadAd()
        }
        // This waits until as many callbacks have arrived as there are placements, or ten seconds
        // pass.
        awaitScript { answers >= names.size }
        server.requests().forEach { println("server heard: $it") }
    }
}

/** Runs the main looper and page script until done, or ten seconds. */
private fun awaitScript(done: () -> Boolean) {
    // Running out of time is silent: the caller carries on as if done.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        ShadowScriptWebView.awaitIdle()
        Thread.sleep(5)
    }
}
