/*
 * Parses an ad's verification script entries from a JSON array into JavaScriptResource objects,
 * keeping their order.
 */
package app.vast.model

import org.json.JSONArray
import org.json.JSONException

/**
 * A verification script of an ad.
 */
class JavaScriptResource(val url: String = "", val apiFramework: String = "", val browserOptional: Boolean = false) {

    class JavaScriptResourceParser {
        @Throws(JSONException::class)
        fun parseList(resourceJSONArray: JSONArray?): List<JavaScriptResource> {
            val list = ArrayList<JavaScriptResource>()
            // A null array gives an empty list.
            resourceJSONArray?.let {
                for (i in 0 until it.length()) {
                    // getJSONObject throws JSONException when an element is not an object.
                    val resourceJSONObject = it.getJSONObject(i)
                    // The url is read from the value key. A missing url or apiFramework becomes an
                    // empty string, and a missing browserOptional becomes false. OmVastSession
                    // uses only entries whose apiFramework is omid and whose url is not empty, so
                    // such entries are kept here but skipped there.
                    list.add(
                        JavaScriptResource(
                            resourceJSONObject.optString("value"),
                            resourceJSONObject.optString("apiFramework"),
                            resourceJSONObject.optBoolean("browserOptional")
                        )
                    )
                }
            }
            return list
        }
    }

    companion object {
        val parser = JavaScriptResourceParser()
    }
}
