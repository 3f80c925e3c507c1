/*
 * Parses a VAST tracking JSON array into Tracking objects, one per element and in order.
 */
package app.vast.model

import org.json.JSONArray
import org.json.JSONException

/**
 * A tracking URL fired on event; offset is in milliseconds and only matters for "progress".
 */
class Tracking(val event: String = "", val url: String = "", val offset: Long = 0) {

    class TrackingParser {
        @Throws(JSONException::class)
        fun parseList(trackingJSONArray: JSONArray?): List<Tracking> {
            val list = ArrayList<Tracking>()
            // A null array gives an empty list.
            trackingJSONArray?.let {
                for (i in 0 until it.length()) {
                    // An element that is not an object throws JSONException.
                    val trackingJSONObject = it.getJSONObject(i)
                    // The url comes from the value key. A missing event or url becomes an empty
                    // string, and a missing offset becomes 0.
                    list.add(
                        Tracking(
                            trackingJSONObject.optString("event"),
                            trackingJSONObject.optString("value"),
                            trackingJSONObject.optLong("offset")
                        )
                    )
                }
            }
            return list
        }
    }

    companion object {
        val parser = TrackingParser()
    }
}
