package example

import net.nend.android.internal.utilities.s.VastAd

/** Parses a VAST document and prints the fields the parser gives, or its error code. */
fun vastScene(xml: String) {
    // Fields a failed parse leaves unset are printed as they are.
    val ad = VastAd(xml)
    // The error code is printed both as itself and as its numeric code.
    println("error code: ${ad.errorReporter.errorCode} (${ad.errorReporter.errorCode.code})")
    println("ad title: ${ad.adTitle}")
    println("media file: ${ad.mediaFileUrl}")
    println("click-through: ${ad.videoClickThrough}")
    println("impression: ${ad.impressionUrl}")
    println("error url: ${ad.errorUrl}")
    println("tracking: complete=${ad.completeTrackingUrl} skip=${ad.skipTrackingUrl} pause=${ad.pauseTrackingUrl} progress=${ad.progressTrackingUrl}")
    println("skip offset: ${ad.skipOffsetSeconds}s, progress offset: ${ad.progressOffsetSeconds}s")
}
