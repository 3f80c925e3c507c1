/*
 * Merges a device info collector, the cached-ad collector, the MRAID preload collector and a
 * request-context collector into one composite and checks the JSON the script would receive. The
 * telephony shadow fixes the carrier data, one saved ad shows under preloaded_ads, and with no
 * MRAID preloads that key is left out. After fetchGaid runs with the adsdk.advertisingId property
 * set, the device parameters carry that id as gaid and persistent_id and drop android_id.
 */
package app.cache.parameters

import android.content.Context
import android.os.Looper
import android.telephony.TelephonyManager
import app.asset.cache.CacheFixture
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A7: the parameters the script receives, from the collectors combined as the placements combine them. */
@RunWith(RobolectricTestRunner::class)
class RequestParametersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Test
    fun theCollectorsGiveDeviceCacheAndContextParameters() {
        shadowOf(context.getSystemService(TelephonyManager::class.java)).apply {
            setSimState(TelephonyManager.SIM_STATE_READY)
            // The operator code splits into its first three digits as the country code and the
            // rest as the network code: 310 and 260.
            setNetworkOperator("310260")
            setNetworkOperatorName("Carrier")
        }
        val cache = CacheFixture(context, scope)
        // findAd gives a record for the id; saving it with a URL makes it appear in preloaded_ads
        // with that id and URL.
        runBlocking { cache.store.saveAd("ad1", cache.store.findAd("ad1").apply { url = "http://vast.test/tag" }) }
        val device = DeviceInfoParameterCollector(context, "distributor", "user", assert = DefaultThreadAssert())
        val collector = CompositeParameterCollector(
            device,
            CacheAdParameterCollector(cache.store),
            MraidPreloadParameterCollector(cache.mraid),
            RequestContextParameterCollector("inventoryCheck")
        )

        val params = runBlocking { collector.getParameters() }

        assertEquals("distributor", params.getString("distributor_id"))
        assertEquals("user", params.getString("uid"))
        assertEquals(context.packageName, params.getString("bundle_id"))
        assertEquals("android", params.getString("device_type"))
        assertEquals(context.applicationInfo.targetSdkVersion, params.getInt("target_sdk_version"))
        assertTrue(params.has("android_id"))
        // Before an ad id is fetched, android_id is sent and gaid and persistent_id are left out.
        assertFalse(params.has("gaid") || params.has("persistent_id"))
        val carrier = params.getJSONObject("carrier_data")
        assertEquals("Carrier", carrier.getString("carrier_name"))
        assertEquals("310", carrier.getString("mobile_country_code"))
        assertEquals("260", carrier.getString("mobile_network_code"))
        // No network type is set on the shadow, and the radio type reads UNKNOWN.
        assertEquals("UNKNOWN", carrier.getString("cellular_radio_type"))
        val ad = params.getJSONArray("preloaded_ads").getJSONObject(0)
        assertEquals("ad1", ad.getString("id"))
        assertEquals("http://vast.test/tag", ad.getString("url"))
        assertFalse(params.has("preloaded_mraid_ads"))
        assertEquals("inventoryCheck", params.getString("context"))

        // The property is set only while the fetch runs; finally clears it so later tests do not
        // see it.
        System.setProperty("adsdk.advertisingId", "ad-id-1")
        try {
            val job = scope.launch { device.fetchGaid(context) }
            // The fetch runs on the Main dispatcher, so the main looper is idled repeatedly until
            // the job completes.
            while (job.isActive) shadowOf(Looper.getMainLooper()).idle()
        } finally {
            System.clearProperty("adsdk.advertisingId")
        }
        val withId = runBlocking { device.getParameters() }
        assertEquals("ad-id-1", withId.getString("gaid"))
        assertEquals("ad-id-1", withId.getString("persistent_id"))
        assertFalse(withId.getBoolean("ad_id_opted_out"))
        // Once an ad id is known, android_id is no longer sent.
        assertFalse(withId.has("android_id"))
    }
}
