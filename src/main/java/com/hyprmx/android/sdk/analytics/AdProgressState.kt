package com.hyprmx.android.sdk.analytics

/**
 * A step an ad screen reports while the ad shows; value is what the core script is told. The
 * screens that report them add their states here.
 */
enum class AdProgressState(val value: String)
