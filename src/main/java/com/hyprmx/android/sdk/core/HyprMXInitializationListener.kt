package com.hyprmx.android.sdk.core

/**
 * Told on the main thread how HyprMX.initialize ended.
 */
interface HyprMXInitializationListener {
    fun setInitializationComplete()

    fun setInitializationFailed()
}
