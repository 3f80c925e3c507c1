/*
 * Holds a footer's text, color, minimum height and up to two icons, and builds them from JSON.
 * Null input yields one shared instance marked isEmpty, with no text and zero height.
 */
package app.footer

import java.io.Serializable
import org.json.JSONObject

class Footer(
    var text: String? = null,
    var backgroundColor: String? = null,
    val minHeight: Int = 0,
    val icon1: FooterImage? = null,
    val icon2: FooterImage? = null,
    val isEmpty: Boolean = false
) :
    Serializable {

    companion object {
        private val EMPTY = Footer(isEmpty = true)

        fun getDefault(): Footer {
            return EMPTY
        }

        /**
         * Up to two icons come from the first two "images" entries. Any further entries are
         * ignored.
         */
        fun parse(jsonObject: JSONObject?): Footer {
            if (jsonObject == null) return getDefault()

            var icon1: FooterImage? = null
            var icon2: FooterImage? = null

            if (jsonObject.has("images")) {
                val imagesArray = jsonObject.getJSONArray("images")
                if (imagesArray.length() > 0) {
                    // Each entry must be a JSONObject or the cast throws. An entry without "image"
                    // gives a null icon.
                    icon1 = FooterImage.parse((imagesArray.get(0) as JSONObject).optJSONObject("image"))
                }

                if (imagesArray.length() > 1) {
                    icon2 = FooterImage.parse((imagesArray.get(1) as JSONObject).optJSONObject("image"))
                }
            }

            // optString returns "" for missing keys, so text is never null here, and min_height
            // defaults to 51.
            return Footer(
                jsonObject.optString("text"),
                jsonObject.optString("background_color"),
                jsonObject.optInt("min_height", 51),
                icon1,
                icon2
            )
        }
    }
}
