package app.js.bridge2

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Posts the given body to the sharing endpoint of the tracker.
 */
class SharingRequestLambda(private val tracker: EventControllerImpl, private val body: JSONObject) {
    /**
     * sharingUrl is read when this runs, so an endpoint set after construction still applies. The
     * response is ignored.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        tracker.networkController.postRequest(tracker.sharingUrl, body.toString())
    }
}
