/*
 * Parses the Linear block of an ad into duration, skip offset, one media file, trackings and video
 * clicks, delegating the nested parts to their own parsers; a null object yields a Linear with all
 * defaults.
 */
package app.vast.model

import org.json.JSONException
import org.json.JSONObject

internal class Linear(
    val duration: Long = 0,
    val skipOffset: Long = 0,
    val mediaFile: MediaFile = MediaFile(),
    val trackings: List<Tracking> = arrayListOf(),
    val videoClicks: List<VideoClick> = arrayListOf()
) {

    internal class LinearParser {
        @Throws(JSONException::class)
        fun parse(linearJsonObject: JSONObject?): Linear = linearJsonObject?.let {
            Linear(
                duration = it.optLong("Duration"),
                skipOffset = it.optLong("skipoffset"),
                mediaFile = MediaFile.parser.parse(linearJsonObject.opt("MediaFile") as JSONObject?),
                trackings = Tracking.parser.parseList(linearJsonObject.optJSONArray("Trackings")),
                videoClicks = VideoClick.parser.parseList(linearJsonObject.optJSONArray("VideoClicks"))
            )
        } ?: Linear()
    }

    companion object {
        val parser = LinearParser()
    }
}
