package app.network

/**
 * Told by a network monitor when the watched network becomes available (true) or is lost (false).
 */
interface NetworkStateListener {
    /**
     * Only the new state is passed; the network itself is not.
     */
    fun onNetworkChanged(connected: Boolean)
}
