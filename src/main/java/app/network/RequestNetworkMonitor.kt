/*
 * Tells registered NetworkStateListeners true or false as networks matching a default
 * NetworkRequest come and go. This object is registered with ConnectivityManager when the listener
 * set reaches one entry and unregistered when the last listener leaves.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import com.hyprmx.android.sdk.utility.HyprMXLog

internal class RequestNetworkMonitor(
    private val context: Context
) : ConnectivityManager.NetworkCallback(),
    NetworkObserverRegistry {

    private val listeners: MutableSet<NetworkStateListener> = mutableSetOf()

    override fun addListener(listener: NetworkStateListener) {
        listeners.add(listener)

        if (listeners.size == 1) {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .registerNetworkCallback(NetworkRequest.Builder().build(), this)
        }
    }

    override fun removeListener(listener: NetworkStateListener) {
        val shouldUnregister = listeners.remove(listener)

        // Unregistering happens only when a listener was actually removed and the set is now
        // empty.
        if (shouldUnregister && listeners.isEmpty()) {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                connectivityManager.unregisterNetworkCallback(this)
            } catch (e: IllegalArgumentException) {
                // An unregister of a callback the system no longer holds raises
                // IllegalArgumentException; it is logged and ignored.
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
