package app.image.cache

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Controls getting the device advertising ID.
 */
object GaidFetcher : GaidController {
    /**
     * This function will try to retrieve the device advertising ID.
     * @return [GaidResult.GaidSuccess] if the advertising ID has been
     * retrieved successfully, [GaidResult.GaidFailure] otherwise.
     */
    override suspend fun getAdvertisingId(context: Context): GaidResult = withContext(Dispatchers.IO) {
        // Stays null after any failure below, which makes the result GaidFailure.
        var adInfo: AdvertisingIdClient.Info? = null
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: GooglePlayServicesNotAvailableException) {
            HyprMXLog.d("Google Play Services not available on device.")
        } catch (e: NoClassDefFoundError) {
            HyprMXLog.d("Google Play Services not linked.")
        } catch (e: Throwable) {
            HyprMXLog.d("There was a problem retrieving GAID: $e ")
        }
        if (adInfo != null) {
            GaidResult.GaidSuccess(
                googleAdId = adInfo.id,
                limitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled
            )
        } else {
            GaidResult.GaidFailure
        }
    }
}
