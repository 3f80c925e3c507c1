/*
 * Initialization's stage; HyprMX reports NOT_INITIALIZED until it holds a controller.
 */
package com.hyprmx.android.sdk.core

/**
 * Where initialization stands.
 */
enum class HyprMXState {
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZATION_COMPLETE,
    INITIALIZATION_FAILED
}
