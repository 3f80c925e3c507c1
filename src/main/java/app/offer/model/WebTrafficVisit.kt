package app.offer.model

import app.image.cache.FetchResult
import org.json.JSONException
import org.json.JSONObject

/**
 * Model of a Webtraffic offer
 * @param completionUrl The callback used to inform the server that completion has occurred
 * @param viewingId The viewing identifier of the offer
 * @param minimumVisitTimeInSeconds The minimum time that the URL must be visited before completion can occur
 * @param maximumPageLoadWaitTimeInSeconds The maximum time to wait for a page to load
 * @param urls A list of URLs to visit to qualify for completion
 */
class WebTrafficVisit(
    val completionUrl: String,
    val viewingId: String,
    val minimumVisitTimeInSeconds: Int,
    val maximumPageLoadWaitTimeInSeconds: Int,
    val urls: List<WebTrafficUrl>,
) {
    companion object {
        /**
         * Parse json for a WebTraffic offer
         * @param json Json for the WebTraffic offer
         * @return the FetchResult for this WebTraffic offer
         */

        @Suppress("ReturnCount")
        fun parse(json: String?): FetchResult<WebTrafficVisit> {
            if (json == null) {
                // Code 0 covers both null input and JSON errors; only the latter carries an
                // exception.
                return FetchResult.Failure("Webtraffic offer has no json to parse", 0, null)
            }
            try {
                // Input that is not a JSON object, such as "[]", throws here and returns code 0.
                val jsonObject = JSONObject(json)
                // getString throws if viewing_id is missing, which lands in the JSONException
                // branch with code 0.
                val viewingId = jsonObject.getString("viewing_id")

                // Codes by cause are 1 for an empty viewing ID, 2 for an empty completion URL and
                // 5 for bad timing. Codes 3 and 4 are never returned.
                if (viewingId.isEmpty()) {
                    return FetchResult.Failure("Webtraffic Viewing ID invalid", 1, null)
                }

                // A missing completion_url throws and gives code 0, not code 2.
                val completionUrl = jsonObject.getString("completion_url")

                if (completionUrl.isEmpty()) {
                    return FetchResult.Failure("Webtraffic completion url is empty", 2, null)
                }

                // optInt returns 0 for a missing key, so an absent value fails the positive check
                // here.
                val minimumVisitTimeInSeconds = jsonObject.optInt("minimum_visit_time_in_seconds")
                // optInt converts a numeric string, so "30" is accepted, while "abc" becomes 0 and
                // fails.
                if (minimumVisitTimeInSeconds <= 0) {
                    return FetchResult.Failure("Webtraffic minimum visit wait time is invalid", 5, null)
                }

                // A decimal such as 2.7 is truncated to 2 by optInt.
                val maximumPageLoadWaitTimeInSeconds = jsonObject.optInt("maximum_page_load_wait_time_in_seconds")
                if (maximumPageLoadWaitTimeInSeconds <= 0) {
                    // Both timing checks report code 5, so the message is the only way to tell
                    // them apart.
                    return FetchResult.Failure("Webtraffic maximum page load wait time is invalid", 5, null)
                }

                val urls = mutableListOf<WebTrafficUrl>()

                // A missing urls array is not an error; the offer then succeeds with an empty
                // list.
                val jsonArray = jsonObject.optJSONArray("urls")

                if (jsonArray != null) {
                    for (i in 0 until jsonArray.length()) {
                        // getString coerces each element to a string, so object elements are
                        // re-serialized and parsed again by WebTrafficUrl.
                        val result = WebTrafficUrl.parse(jsonArray.getString(i))
                        // Entries that fail to parse are skipped silently, so the list may be
                        // shorter than the array.
                        if (result is FetchResult.ParseSuccess) {
                            urls.add(result.value)
                        }
                    }
                }
                // The first failing check decides the result. On success, urls keeps the array
                // order of the entries that parsed.
                return FetchResult.ParseSuccess(WebTrafficVisit(completionUrl, viewingId, minimumVisitTimeInSeconds, maximumPageLoadWaitTimeInSeconds, urls))
            } catch (e: JSONException) {
                return FetchResult.Failure("JSON Exception parsing webtraffic offer", 0, e)
            }
        }
    }
}
