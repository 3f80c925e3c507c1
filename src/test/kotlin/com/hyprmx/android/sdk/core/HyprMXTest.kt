/*
 * Runs HyprMX.initialize against an AdServiceStandIn server whose base URL is written into
 * HyprMXProperties first, then checks the initialization state, the placements, the core file
 * stored on disk and the placement callbacks. initialize blocks in await, which drains
 * ShadowScriptWebView and sleeps until the initialization listener reports. Placement callbacks
 * collect as strings in heard. The update and rollback tests seed or read the stored core file and
 * the internal preferences, and stop closes whichever server is current after each test.
 */
package com.hyprmx.android.sdk.core

import adservice.AdServiceStandIn
import android.content.Context
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementListener
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.HyprMXProperties
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import shadows.ShadowScriptWebView

/**
 * Initialization, core update and placements from the entry, through the SDK's own graph running
 * the stand-in core script against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner::class)
class HyprMXTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The core script from the app's assets; it is the default body served for core downloads and
     * the text expected after a rollback.
     */
    private val bundledCore = context.assets.open("sdk_core.min.js").bufferedReader().use { it.readText() }
    /**
     * The file the asserts read to see which core was stored.
     */
    private val storedCore = File(context.filesDir, "hyprMX_js/hyprMX_sdk_core.js")
    private var server: AdServiceStandIn? = null
    private val heard = mutableListOf<String>()

    private val listener = object : PlacementListener {
        override fun onAdAvailable(placement: Placement) { heard += "available ${placement.name}" }
        override fun onAdNotAvailable(placement: Placement) { heard += "not available ${placement.name}" }
        override fun onAdExpired(placement: Placement) { heard += "expired ${placement.name}" }
        override fun onAdStarted(placement: Placement) { heard += "started ${placement.name}" }
        override fun onAdClosed(placement: Placement, finished: Boolean) { heard += "closed ${placement.name}" }
        override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) { heard += "error ${placement.name}" }
    }

    /**
     * extra is spliced in just before "placements" and must end with a comma to keep the JSON
     * valid. "rewarded" has one offer expiring in 60 s and "empty" has none; the expiry test
     * relies on both.
     */
    private fun inventory(core: String = """{"version": 1}""", extra: String = "") = """
        {"core": $core, $extra
         "placements": [
           {"id": 1, "name": "rewarded", "type": "rewarded", "offers": [{"id": "o1", "expiresIn": 60}]},
           {"id": 2, "name": "empty", "type": "interstitial", "offers": []}]}"""

    /**
     * The base URL is set before initialize is called so the SDK talks to this server. The result
     * is "complete" or "failed", whichever the listener reported.
     */
    private fun initialize(inventory: String, updateCore: String = bundledCore): String {
        server = AdServiceStandIn(inventory, updateCore).also { HyprMXProperties.baseUrl = it.baseUrl() }
        var outcome: String? = null
        HyprMX.initialize(context, "distributor", "user", ConsentStatus.CONSENT_STATUS_UNKNOWN,
            object : HyprMXInitializationListener {
                override fun setInitializationComplete() { outcome = "complete" }
                override fun setInitializationFailed() { outcome = "failed" }
            })
        await { outcome != null }
        return outcome!!
    }

    /**
     * Fails with "timed out" after 20 s of wall time; a final awaitIdle runs after the condition
     * holds, before the caller's asserts.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowScriptWebView.awaitIdle()
            Thread.sleep(5)
        }
        ShadowScriptWebView.awaitIdle()
    }

    @After
    fun stop() {
        // Null-safe because a test can fail before initialize creates a server.
        server?.close()
    }

    @Test
    fun initializesWithTheInventorysPlacements() {
        assertEquals("complete", initialize(inventory()))

        assertEquals(HyprMXState.INITIALIZATION_COMPLETE, HyprMX.getInitializationState())
        assertEquals(PlacementType.REWARDED, HyprMX.getPlacement("rewarded").type)
        assertEquals(PlacementType.INTERSTITIAL, HyprMX.getPlacement("empty").type)
        // The inventory was requested with a POST carrying a JSON body.
        assertTrue(server!!.requests().any { it.startsWith("POST /inventory {") })
    }

    @Test
    fun failsWhenTheServiceRefuses() {
        // Adding an error field to the inventory response makes initialization report failure.
        assertEquals("failed", initialize(inventory(extra = """"error": "unknown distributor",""")))

        assertEquals(HyprMXState.INITIALIZATION_FAILED, HyprMX.getInitializationState())
    }

    @Test
    fun updatesToANewerCoreAndStoresIt() {
        // Advertising version 2 with a URL should make the SDK download that URL and store the
        // result.
        assertEquals("complete", initialize(inventory("""{"version": 2, "url": "/sdk_core.js?version=2"}""")))

        assertTrue(server!!.requests().contains("GET /sdk_core.js?version=2"))
        assertTrue(storedCore.readText().startsWith("var HYPR_CORE_VERSION = 2;"))
        // The placements moved to the controller running the new core, which loads their ads.
        val placement = HyprMX.getPlacement("rewarded").setPlacementListener(listener)
        placement.loadAd()
        await { heard.isNotEmpty() }
        assertEquals(listOf("available rewarded"), heard)
    }

    @Test
    fun aFailedUpdateCarriesOnWithTheRunningCore() {
        // A core that is not there, and one that throws as it loads.
        for (update in listOf("/missing.js" to bundledCore, "/sdk_core.js?version=2" to "undefinedCall();")) {
            val core = """{"version": 2, "url": "${update.first}"}"""
            assertEquals("complete", initialize(inventory(core), update.second))

            assertFalse(storedCore.exists())
            assertTrue(server!!.requests().any { it.startsWith("POST /client_error_captures") })
            assertEquals(PlacementType.REWARDED, HyprMX.getPlacement("rewarded").type)
            server!!.close()
        }
    }

    @Test
    fun rollsBackToTheBundledCoreTheServiceAsksFor() {
        // Seeds the build-version preference and a stored core marked version 3 before
        // initializing against an inventory that advertises version 1; afterwards the stored file
        // must equal the bundled core exactly.
        context.getSharedPreferences("hyprmx_prefs_internal", Context.MODE_PRIVATE).edit()
            .putInt("sdk_build_version", 235).commit()
        storedCore.parentFile!!.mkdirs()
        storedCore.writeText("var HYPR_CORE_VERSION = 3;\n$bundledCore")

        assertEquals("complete", initialize(inventory()))

        assertEquals(bundledCore, storedCore.readText())
        assertEquals(PlacementType.REWARDED, HyprMX.getPlacement("rewarded").type)
    }

    @Test
    fun loadsAdsAndHearsThemExpire() {
        initialize(inventory())

        // "nowhere" is not in the inventory, so it gets type INVALID and a not-available callback;
        // the three callbacks may arrive in any order, so they are compared as a set.
        for (name in listOf("rewarded", "empty", "nowhere")) {
            HyprMX.getPlacement(name).setPlacementListener(listener).loadAd()
        }
        await { heard.size == 3 }
        assertEquals(PlacementType.INVALID, HyprMX.getPlacement("nowhere").type)
        assertEquals(setOf("available rewarded", "not available empty", "not available nowhere"), heard.toSet())
        assertTrue(HyprMX.getPlacement("rewarded").isAdAvailable())

        // Advances the main looper 61 s, one second past the offer's 60 s expiresIn, and expects
        // an expiry callback.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        await { heard.size == 4 }
        assertEquals("expired rewarded", heard.last())
        assertFalse(HyprMX.getPlacement("rewarded").isAdAvailable())
    }
}
