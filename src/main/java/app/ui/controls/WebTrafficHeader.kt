/*
 * Holds the colours, texts and sizes a web traffic header is drawn with, built from a JSON object
 * or, when that object is null, from fixed defaults. fromJson reads every required key with the
 * throwing org.json getters, so a missing or mistyped required key raises JSONException instead of
 * yielding a partly filled model. Implementing Serializable lets instances be written through Java
 * serialization.
 */
package app.ui.controls

import app.initialization.engine.getJsonString
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * Colours are kept as strings and only become colour ints through the presenter's hexToColor
 * calls; text fields may carry HTML font markup, as the defaults do.
 */
data class WebTrafficHeader(
    val bgColor: String,
    val titleText: String,
    val nextButtonText: String,
    val finishButtonText: String,
    val countDownText: String,
    val finishButtonMinWidth: Int,
    val finishButtonMinHeight: Int,
    val nextButtonMinWidth: Int,
    val nextButtonMinHeight: Int,
    val nextButtonColor: String,
    val finishButtonColor: String,
    val pageIndicatorColor: String,
    val pageIndicatorSelectedColor: String,
    val minimumHeaderHeight: Int,
    val closeButtonColor: String,
    val chevronColor: String,
    val spinnerColor: String?
) : Serializable {

    companion object {
        @Throws(JSONException::class)
        fun fromJson(headerJSON: JSONObject?): WebTrafficHeader {
            // Only a null object selects the defaults; an empty but non-null object throws on the
            // first getString.
            return if (headerJSON != null) {
                // Each size object is looked up twice, once per dimension, and if it is absent the
                // first getJSONObject call throws.
                WebTrafficHeader(
                    bgColor = headerJSON.getString("header_background_color"),
                    titleText = headerJSON.getString("title_text"),
                    nextButtonText = headerJSON.getString("next_button_text"),
                    finishButtonText = headerJSON.getString("finish_button_text"),
                    countDownText = headerJSON.getString("countdown_text"),
                    finishButtonMinWidth = headerJSON.getJSONObject("finish_button_minimum_size").getInt("width"),
                    finishButtonMinHeight = headerJSON.getJSONObject("finish_button_minimum_size").getInt("height"),
                    nextButtonMinWidth = headerJSON.getJSONObject("next_button_minimum_size").getInt("width"),
                    nextButtonMinHeight = headerJSON.getJSONObject("next_button_minimum_size").getInt("height"),
                    nextButtonColor = headerJSON.getString("next_button_color"),
                    finishButtonColor = headerJSON.getString("finish_button_color"),
                    pageIndicatorColor = headerJSON.getString("page_indicator_color"),
                    pageIndicatorSelectedColor = headerJSON.getString("page_indicator_color_selected"),
                    minimumHeaderHeight = headerJSON.getInt("minimum_header_height"),
                    closeButtonColor = headerJSON.getString("close_button_color"),
                    chevronColor = headerJSON.getString("chevron_color"),
                    // optional field, may be absent
                    spinnerColor = headerJSON.getJsonString("spinner_tint_color")
                )
            } else {
                // Defaults are passed by position, so their order must match the constructor
                // parameters; the fifth value is the countdown text, whose %s placeholder the
                // presenter fills with the remaining time.
                WebTrafficHeader(
                    "D9D9D9",
                    "<font color='#3a3a3a'>Some websites</font>",
                    "<font color='#ffffff'>Next</font>",
                    "<font color='#ffffff'>Finish</font>",
                    "<font color='#5D5D5D'><b>%s</b></font>",
                    60,
                    20,
                    60,
                    20,
                    "527FBD",
                    "527FBD",
                    "AAAAAA",
                    "527FBD",
                    55,
                    "5D5D5D",
                    "ffffff",
                    "737373"
                )
            }
        }
    }
}
