package app.offer.model

import org.json.JSONObject

/**
 * The native screen shown when no ad is available, with its title.
 */
class NoAd(val title: String) {
    companion object {
        fun default(): NoAd = NoAd("")

        /**
         * A missing title gives an empty string, the same as default().
         */
        fun parse(json: JSONObject): NoAd = NoAd(json.optString("title", ""))
    }
}
