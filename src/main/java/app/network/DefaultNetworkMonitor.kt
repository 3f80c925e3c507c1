/*
 * Tells registered NetworkStateListeners true or false as the system default network becomes
 * available or is lost. This object itself is the ConnectivityManager callback: it is registered
 * when the listener set reaches one entry and unregistered when the last listener is removed.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.hyprmx.android.sdk.utility.HyprMXLog

internal class DefaultNetworkMonitor(
    private val context: Context
) : ConnectivityManager.NetworkCallback(),
    NetworkObserverRegistry {

    private val listeners: MutableSet<NetworkStateListener> = mutableSetOf()

    override fun addListener(listener: NetworkStateListener) {
        listeners.add(listener)

        if (listeners.size == 1) {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .registerDefaultNetworkCallback(this)
        }
    }

    override fun removeListener(listener: NetworkStateListener) {
        // remove returns false for a listener that is not in the set, so removing an unknown
        // listener never unregisters the callback.
        val shouldUnregister = listeners.remove(listener)

        if (shouldUnregister && listeners.isEmpty()) {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                connectivityManager.unregisterNetworkCallback(this)
            } catch (e: IllegalArgumentException) {
                HyprMXLog.d("Exception caught de-registering the network monitor")
            }
        }
    }

    override fun onAvailable(network: Network) = listeners.forEach {
        it.onNetworkChanged(true)
    }

    override fun onLost(network: Network) = listeners.forEach {
        it.onNetworkChanged(false)
    }
}
