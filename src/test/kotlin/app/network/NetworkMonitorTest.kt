/*
 * Checks two network monitor kinds the same way: listeners added through either lead to one system
 * network callback, a lost then available network reaches the listener as false then true, and
 * removing the listener unregisters the callback.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    @Test
    fun onlineAndOfflineChangesReachTheListener() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // One fake network is passed to each registered callback.
        val network = ShadowNetwork.newInstance(1)
        for (monitor in listOf(DefaultNetworkMonitor(context), RequestNetworkMonitor(context))) {
            val seen = mutableListOf<Boolean>()
            val listener = object : NetworkStateListener {
                override fun onNetworkChanged(connected: Boolean) {
                    seen += connected
                }
            }
            monitor.addListener(listener)
            // Adding the same listener twice still yields one callback, and each change below is
            // seen once.
            monitor.addListener(listener)
            assertEquals(1, connectivity.networkCallbacks.size)
            // Anything reported on registration is dropped, so only the two changes below are
            // compared.
            seen.clear()

            connectivity.networkCallbacks.forEach {
                it.onLost(network)
                it.onAvailable(network)
            }
            assertEquals(listOf(false, true), seen)

            monitor.removeListener(listener)
            // After the removal no callback remains, so the next monitor in the loop starts from
            // zero registrations.
            assertTrue(connectivity.networkCallbacks.isEmpty())
        }
    }
}
