/*
 * Turns a JSON object into an alert with a title, a message and an ordered list of buttons, each
 * with a name and a script. AlertDialogParser.parse reads the top-level fields and passes the
 * optional "buttons" array to AlertButtonParser.parseList, which builds one button per element.
 */
package app.offer.model

import app.initialization.engine.getJsonString
import org.json.JSONArray
import org.json.JSONObject

internal class AlertDialog(val title: String?, val message: String?, val buttons: List<AlertButton>?) {

    class AlertButton(val name: String?, val script: String?) {

        companion object AlertButtonParser {
            /**
             * Returns null, not an empty list, when the array is absent. Each element must be a
             * JSON object, or getJSONObject throws JSONException.
             */
            fun parseList(jsonArray: JSONArray?): List<AlertButton>? {
                if (jsonArray == null) {
                    return null
                }

                val buttons = mutableListOf<AlertButton>()
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    buttons.add(
                        AlertButton(
                            jsonObject.getJsonString("name"),
                            jsonObject.getJsonString("script")
                        )
                    )
                }

                return buttons
            }
        }
    }

    companion object AlertDialogParser {
        /**
         * No exception is caught here, so malformed JSON makes the JSONObject constructor throw
         * JSONException to the caller.
         */
        fun parse(jsonString: String): AlertDialog {
            val jsonObject = JSONObject(jsonString)
            return AlertDialog(
                jsonObject.getJsonString("title"),
                jsonObject.getJsonString("message"),
                AlertButton.parseList(jsonObject.optJSONArray("buttons"))
            )
        }
    }
}
