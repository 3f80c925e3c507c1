package app.offer.model

import app.image.cache.FetchResult
import org.json.JSONException
import org.json.JSONObject

/**
 * Data class for the list of WebTraffic urls
 * @param url The url to visit
 * @param onPageLoadJS An array of JS strings to load once the page is ready
 */
class WebTrafficUrl(
    val url: String,
    val onPageLoadJS: List<String>,
) {
    companion object {

        /**
         * Parse json for a WebTraffic url
         * @param json Json for the WebTraffic url
         * @return the FetchResult for this WebTraffic url
         */
        @Suppress("ReturnCount")
        fun parse(json: String?): FetchResult<WebTrafficUrl> {
            // The empty string is rejected here with code 0 instead of reaching the JSON parser.
            if (json.isNullOrEmpty()) {
                return FetchResult.Failure("Webtraffic URL json is null or empty", 0, null)
            }
            try {
                val jsonObject = JSONObject(json)
                // A missing url key throws and returns code 1; an empty url string is accepted.
                val url = jsonObject.getString("url")

                val onPageLoadJs = mutableListOf<String>()

                // A missing on_page_load_js array gives an empty script list rather than a
                // failure.
                val jsArray = jsonObject.optJSONArray("on_page_load_js")
                if (jsArray != null) {
                    for (i in 0 until jsArray.length()) {
                        // Non-string entries are coerced to their string form.
                        onPageLoadJs.add(jsArray.getString(i))
                    }
                }
                return FetchResult.ParseSuccess(WebTrafficUrl(url, onPageLoadJs))
            } catch (e: JSONException) {
                return FetchResult.Failure("JSON Exception parsing Webtraffic URL.", 1, e)
            }
        }
    }
}
