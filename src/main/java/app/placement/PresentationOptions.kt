package app.placement

import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementListener
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.HyprMXLog

import org.json.JSONObject

/**
 * An ad placement.
 * A placement can be thought of as one type of ad within an app.
 */
internal class PresentationOptions(
    var placementDelegate: PlacementDelegate,
    var id: Long,
    override var type: PlacementType,
    override val name: String?
) : Placement {

    /**
     * Delegate class used to make calls out to the Android specific placement
     * management implementation.
     */
    interface PlacementDelegate {
        fun loadAd(placementName: String)

        /**
         * Show this ad
         * @param placementName the placement name this ad is associated with
         */
        fun showAd(placementName: String)
    }

    companion object Factory {
        fun create(placementDelegate: PlacementDelegate, jsonString: String): PresentationOptions {
            val jsonObject = JSONObject(jsonString)
            // Missing keys default to 0 and an empty string, so a placement built here never has a
            // null name.
            val id = jsonObject.optLong("id")
            val type = jsonObject.optString("type")
            val name = jsonObject.optString("name")

            return PresentationOptions(
                placementDelegate,
                id,
                PlacementType.fromValue(type),
                name
            )
        }
    }

    /**
     * Whether or not there is an ad available to be shown for this placement.
     */
    @Volatile
    var adAvailable: Boolean = false

    var listener: PlacementListener? = null

    override fun isAdAvailable() = adAvailable

    override fun loadAd() {
        // An invalid placement reports onAdNotAvailable to the listener and never reaches the
        // delegate.
        if (type == PlacementType.INVALID) {
            HyprMXLog.e("loadAd was called on an invalid placement!")

            listener?.onAdNotAvailable(this)
            return
        }

        // Throws if name is null, which a placement from create never has.
        placementDelegate.loadAd(name!!)
    }

    override fun setPlacementListener(placementListener: PlacementListener?): Placement {
        listener = placementListener
        return this
    }

    override fun showAd() {
        if (type == PlacementType.INVALID) {
            HyprMXLog.e("showAd called on an invalid placement!")

            // The listener sees started, the display error, then closed with false, so code
            // waiting for the close callback still gets it.
            listener?.onAdStarted(this)
            listener?.onAdDisplayError(this, HyprMXErrors.PLACEMENT_DOES_NOT_EXIST)
            listener?.onAdClosed(this, false)

            return
        }

        placementDelegate.showAd(name!!)
    }
}
