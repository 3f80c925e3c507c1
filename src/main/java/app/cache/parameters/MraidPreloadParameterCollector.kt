package app.cache.parameters

import app.asset.cache.MraidController
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import org.json.JSONArray
import org.json.JSONObject

/** Collects the parameters of the preloaded mraid ads. */
class MraidPreloadParameterCollector(
    private val mraidController: MraidController
) : ParameterCollectorIf {

    override suspend fun getParameters(): JSONObject {
        return JSONObject().apply {
            // if no preloaded ads exist the parameters stay empty
            if (mraidController.mraidWebViews.isEmpty()) {
                // Returns the empty object, so no preloaded_mraid_ads key is sent, not an empty
                // array.
                return this
            }

            // otherwise build out the parameters of every preloaded ad
            val preloadedAdsParameter = JSONArray()
            mraidController.mraidWebViews.forEach { preloadedAd ->
                preloadedAdsParameter.put(JSONObject().apply {
                    put("ad_id", preloadedAd.adId)
                    // Asked of each ad's own handler at the moment parameters are built.
                    put("time_to_expiration", preloadedAd.mraidPreloadHandler.getRemainingHoldTimerInSeconds())
                    put("placement_id", preloadedAd.placementId)
                })
            }

            put("preloaded_mraid_ads", preloadedAdsParameter)
        }
    }
}
