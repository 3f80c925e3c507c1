package presentation

/**
 * What the ad's page is told about its presentation, as "hyprAdPresentationChanged" events.
 */
interface PresentationEvents {
    fun notifyAdClosed()
    fun notifyAppPaused()
    fun notifyAppResumed()
    fun notifySharingClosed()
    fun notifySharingPresented()
}
