/*
 * Parses an ad response into the full-board video ad model and prints its fields.
 */
package example

import net.nend.android.video.ad.model.FullBoardVideoAd
import org.json.JSONObject

/** Builds the full-board video ad from an ad response in JSON and prints its model. */
fun fullBoardScene(json: String) {
    val ad = FullBoardVideoAd.fromJson(JSONObject(json))
    println("type: ${ad.adFormat}")
    println("video url: ${ad.videoUrl}")
    // The VAST lines appear only when the model has a VAST ad; otherwise the output goes straight
    // to the resource line.
    ad.vastAd?.let {
        println("vast: title=${it.adTitle} click-through=${it.videoClickThrough} impression=${it.impressionUrl} error url=${it.errorUrl}")
        println("companion: html=${it.companionHtmlSource} resource url=${it.resourceUrl}")
    }
    println("resource path: ${ad.resourcePath}, assets: ${ad.assets.joinToString()}, markup: ${ad.markup}")
    println("skip offset: ${ad.skipOffset}s")
    println("playable: ${ad.isPlayable}, available: ${ad.isAvailable}")
}
