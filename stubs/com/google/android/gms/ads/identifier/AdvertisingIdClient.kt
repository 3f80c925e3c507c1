// Stand-in for the advertising-id client of the device's services library. It answers from the
// system properties "adsdk.advertisingId" and "adsdk.limitAdTracking" (true/false); without an id
// set, the services count as not available, as on a device without them.
package com.google.android.gms.ads.identifier

import android.content.Context
import com.google.android.gms.common.GooglePlayServicesNotAvailableException

object AdvertisingIdClient {
    private const val SERVICE_MISSING = 1

    class Info(val id: String, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    @Throws(GooglePlayServicesNotAvailableException::class)
    fun getAdvertisingIdInfo(context: Context): Info {
        val id = System.getProperty("adsdk.advertisingId")
            ?: throw GooglePlayServicesNotAvailableException(SERVICE_MISSING)
        return Info(id, System.getProperty("adsdk.limitAdTracking").toBoolean())
    }
}
