package com.hyprmx.android.sdk.placement

/**
 * A kind of ad within the app, under the name the ad service gives it. Its listener hears whether
 * an ad is there and how it went.
 */
interface Placement {
    val type: PlacementType
    val name: String?

    fun isAdAvailable(): Boolean

    fun loadAd()

    fun showAd()

    fun setPlacementListener(placementListener: PlacementListener?): Placement
}
