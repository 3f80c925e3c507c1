package presentation

import com.hyprmx.android.sdk.placement.Placement

/**
 * The SDK controller that a presentation runs for: it gives the placement an ad is shown for.
 */
interface PresentationHost {
    /**
     * The return is non-null, so an implementation must give a placement for every name it is
     * asked for, or throw.
     */
    fun getPlacement(placementName: String): Placement
}
