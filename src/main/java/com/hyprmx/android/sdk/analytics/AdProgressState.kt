package com.hyprmx.android.sdk.analytics

/**
 * A step an ad screen reports while the ad shows; value is what the core script is told.
 */
enum class AdProgressState(val value: String) {
    /** The ad played to its end. */
    AD_COMPLETE("ad_complete"),

    /** The ad earned its reward. */
    PAYOUT_COMPLETE("payout_complete")
}
