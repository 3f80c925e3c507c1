/*
 * Reads a media file JSON object into URL, type, width and height, taking the URL from its value
 * field.
 */
package app.vast.model

import org.json.JSONObject

internal class MediaFile(
    val url: String = "",
    val type: String = "",
    val width: Long = 0,
    val height: Long = 0
) {

    internal class MediaFileParser {
        fun parse(mediaFileJsonObject: JSONObject?): MediaFile {
            // A null object, or missing fields, fall back to empty strings and zero sizes.
            return mediaFileJsonObject?.let {
                MediaFile(
                    url = it.optString("value"),
                    type = it.optString("type"),
                    width = it.optLong("width"),
                    height = it.optLong("height")
                )
            } ?: MediaFile()
        }
    }

    companion object {
        val parser = MediaFileParser()
    }
}
