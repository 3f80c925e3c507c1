package com.hyprmx.android.sdk.placement

/**
 * The listener of a rewarded placement: it also hears the reward the ad earned.
 */
interface RewardedPlacementListener : PlacementListener {
    fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int)
}
