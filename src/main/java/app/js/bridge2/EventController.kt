package app.js.bridge2

import org.json.JSONObject

/**
 * Events of a viewing: sent to the server directly or handed to the script's event controller.
 */
interface EventController {
    fun sendWebTrafficVisit(url: String, viewingId: String)

    /**
     * duration is passed as a string, so callers format it before the call.
     */
    fun sendDurationUpdate(token: String, viewingId: String, duration: String)

    /**
     * Unlike the visit, time spent carries a JSON payload and no viewing id.
     */
    fun sendWebTrafficTimeSpent(url: String, data: JSONObject)

    fun sendPixelTrackingEvents(imageTagsToFire: String)

    fun setCompletionEndpoint(completionEndpoint: String)

    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String)

    fun setSharingEndpoint(sharingEndpoint: String)
}
