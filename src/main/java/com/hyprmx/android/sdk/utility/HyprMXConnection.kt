/*
 * Reports the active network's transport as a short string for request parameters.
 */
package com.hyprmx.android.sdk.utility

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Names the device's current connection for request parameters.
 */
object HyprMXConnection {
    @JvmStatic
    fun getConnectionTypeForRequest(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When the active network has no capabilities, the result is "none".
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return "none"
        // The order of checks sets precedence: a network with both Wi-Fi and cellular transports
        // reports "wifi", and a transport that is none of the three reports "other".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
