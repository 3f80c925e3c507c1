package com.hyprmx.android.sdk.placement

/**
 * The kind of a placement. A name the ad service does not give is INVALID.
 */
enum class PlacementType(private val value: String) {
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    INVALID("invalid");

    companion object {
        /** The type named by the ad service, ignoring case; INVALID for any other name. */
        @JvmStatic
        fun fromValue(type: String): PlacementType =
            values().firstOrNull { it.value.equals(type, ignoreCase = true) } ?: INVALID
    }
}
