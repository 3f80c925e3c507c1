/*
 * Turns a JSON array of VAST impressions into Impression objects, each holding one URL.
 */
package app.vast.model

import org.json.JSONArray
import org.json.JSONException

internal class Impression(val url: String = "") {

    internal class ImpressionParser {
        @Throws(JSONException::class)
        fun parseList(impressionJSONArray: JSONArray?): List<Impression> {
            val list = ArrayList<Impression>()
            // A null array gives an empty list.
            impressionJSONArray?.let {
                for (i in 0 until it.length()) {
                    // The URL comes from the value key, with an empty string when that key is
                    // missing; an element that is not an object throws JSONException.
                    list.add(Impression(it.getJSONObject(i).optString("value")))
                }
            }
            return list
        }
    }

    companion object {
        val parser = ImpressionParser()
    }
}
