/*
 * Parses the JSON that describes a viewing: ids, a token, URLs to visit, page-load scripts, timing
 * and reward values. ViewingInfoParser.parse reads the flat fields with defaults and passes the
 * "page_load_js" value to PageLoadJsParser. Neither parser catches exceptions, so malformed JSON
 * reaches the caller.
 */
package app.offer.model

import org.json.JSONObject

internal class ViewingInfo(
    val viewingId: String,
    val token: String,
    val urls: List<String>,
    pageLoadJS: PageLoadJs,
    visitLength: Int,
    maximumPageLoadWaitTimeInSeconds: Int,
    val rewardToken: String,
    val probability: Float
) {

    class PageLoadJs(
        js: List<String>,
        map: Map<Int, Int>
    ) {

        companion object PageLoadJsParser {
            fun parse(jsonString: String): PageLoadJs {
                // An empty string, which optString returns for a missing key, yields a PageLoadJs
                // with no scripts and no map.
                if (jsonString.isEmpty()) {
                    return PageLoadJs(emptyList(), emptyMap())
                }

                val jsonObject = JSONObject(jsonString)
                val jsArray = jsonObject.optJSONArray("js")
                val js = mutableListOf<String>()
                jsArray?.let {
                    for (i in 0 until jsArray.length()) {
                        js.add(jsArray.getString(i))
                    }
                }
                // When page-load data is present, the "map" object is required. Its keys must be
                // integer text, for example {"3": 500} maps 3 to 500; otherwise toInt throws
                // NumberFormatException.
                val mapObject = jsonObject.getJSONObject("map")
                val map = mutableMapOf<Int, Int>()
                mapObject.keys().forEach { key ->
                    val value = mapObject.getInt(key)
                    map[key.toInt()] = value
                }

                return PageLoadJs(js, map)
            }
        }
    }

    companion object ViewingInfoParser {
        fun parse(jsonString: String): ViewingInfo {
            val jsonObject = JSONObject(jsonString)
            // A missing id, token or reward token becomes an empty string, and a missing duration
            // becomes 0.
            val viewingId = jsonObject.optString("viewing_id")
            val token = jsonObject.optString("token")

            val urlsJsonArray = jsonObject.optJSONArray("urls")
            val urls = mutableListOf<String>()
            urlsJsonArray?.let {
                for (i in 0 until urlsJsonArray.length()) {
                    urls.add(urlsJsonArray.getString(i))
                }
            }

            // optString returns a nested object's JSON text, so the value may be either an object
            // or a string that holds one.
            val pageLoadJsString = jsonObject.optString("page_load_js")
            val pageLoadJs = PageLoadJs.parse(pageLoadJsString)

            val visitLength = jsonObject.optInt("visit_length")
            val maximumPageLoadWaitTimeInSeconds =
                jsonObject.optInt("maximum_page_load_wait_time_in_seconds")
            val rewardToken = jsonObject.optString("reward_token")
            // A missing probability becomes -1.0f, while 0.25 becomes 0.25f.
            val probability =
                jsonObject.optDouble("probability_of_duration_update", -1.0).toFloat()

            return ViewingInfo(
                viewingId,
                token,
                urls,
                pageLoadJs,
                visitLength,
                maximumPageLoadWaitTimeInSeconds,
                rewardToken,
                probability
            )
        }
    }
}
