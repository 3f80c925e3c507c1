/*
 * Parses a JSON array of video click entries into VideoClick objects, in array order.
 */
package app.vast.model

import org.json.JSONArray
import org.json.JSONException

/**
 * A click URL of the video; type is "ClickThrough" or "ClickTracking".
 */
internal class VideoClick(val type: String = "", val url: String = "") {

    internal class VideoClickParser {
        @Throws(JSONException::class)
        fun parseList(videoClickJSONArray: JSONArray?): List<VideoClick> {
            val list = ArrayList<VideoClick>()
            // A null array gives an empty list.
            videoClickJSONArray?.let {
                for (i in 0 until it.length()) {
                    val videoClickJSONObject = it.getJSONObject(i)
                    // The url is read from the value key. A missing type or value gives an empty
                    // string, and an element that is not an object throws JSONException.
                    list.add(VideoClick(videoClickJSONObject.optString("type"), videoClickJSONObject.optString("value")))
                }
            }
            return list
        }
    }

    companion object {
        val parser = VideoClickParser()
    }
}
