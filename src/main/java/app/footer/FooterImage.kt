/*
 * Parses one footer icon from JSON. Null input gives null, a missing "portrait_url" throws
 * JSONException, and height and width default to 15 each.
 */
package app.footer

import app.initialization.engine.getJsonString
import java.io.Serializable
import org.json.JSONObject

class FooterImage(val portraitUrl: String,
                  val height: Int,
                  val width: Int,
                  val link: String?): Serializable{

    companion object {

        fun parse(jsonObject: JSONObject?): FooterImage? {
            if(jsonObject == null) {
                return null
            }

            val portraitUrl = jsonObject.getString("portrait_url")
            val height = jsonObject.optInt("height", 15)
            val width = jsonObject.optInt("width", 15)
            val link = jsonObject.getJsonString("link")

            return FooterImage(portraitUrl, height, width, link)
        }
    }
}
