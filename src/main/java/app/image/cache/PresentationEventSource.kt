package app.image.cache

/**
 * Sends presentation events to the page: an event name and its detail.
 */
interface PresentationEventSource {
    /**
     * eventDetail is already text, so callers serialise any structured detail first.
     */
    suspend fun dispatchEvent(eventName: String, eventDetail: String)
}
