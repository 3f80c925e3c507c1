package app.image.cache

/**
 * Receives the MRAID commands a page sends through MraidBridge.
 */
interface MraidEventListener {
    fun onClose()
    /**
     * forceOrientation comes as a string, exactly as the page sent it.
     */
    fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)
    fun onUseCustomClose(customClose: Boolean)
    fun onOpen(url: String)
    fun onStorePicture(url: String)
    fun onCreateCalendarEvent(params: String)
    fun onPlayVideo(url: String)
}
