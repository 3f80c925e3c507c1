package com.hyprmx.android.sdk.core

/**
 * Errors given to the host app's placement listener.
 */
enum class HyprMXErrors {
    PLACEMENT_DOES_NOT_EXIST,
    NO_FILL,
    DISPLAY_ERROR
}
