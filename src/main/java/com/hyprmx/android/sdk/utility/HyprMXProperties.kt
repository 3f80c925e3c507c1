package com.hyprmx.android.sdk.utility

/**
 * Settings shared by every server call.
 */
object HyprMXProperties {
    /**
     * The server every request hangs off. Read from the system property "adsdk.baseUrl" (for
     * instance a server on this machine), and may be set before initializing.
     */
    @JvmStatic
    var baseUrl: String = System.getProperty("adsdk.baseUrl", "http://localhost:8080")
}
