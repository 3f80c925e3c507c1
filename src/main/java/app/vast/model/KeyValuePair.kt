/*
 * Reads an array of name/value JSON objects into KeyValuePair entries, which HyprVastAd groups
 * into viewable impression URLs.
 */
package app.vast.model

import org.json.JSONArray
import org.json.JSONException

@Suppress(names = ["ConstructorParameterNaming"])
internal class KeyValuePair(
    val type: String = "",
    val url: String = "",
) {

    internal class KeyValuePairParser {
        @Throws(JSONException::class)
        fun parseList(trackingJSONArray: JSONArray?): List<KeyValuePair> {
            val list = ArrayList<KeyValuePair>()

            trackingJSONArray?.let {
                for (i in 0 until it.length()) {
                    val trackingJSONObject = trackingJSONArray.getJSONObject(i)
                    // The name field becomes type and value becomes url; optString gives an empty
                    // string for a missing field, and a null array returns an empty list.
                    val type = trackingJSONObject.optString("name")
                    val url = trackingJSONObject.optString("value")
                    list.add(KeyValuePair(type, url))
                }
            }
            return list
        }
    }

    companion object {
        val parser = KeyValuePairParser()
    }
}
