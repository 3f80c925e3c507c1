package com.belrorix.adkit.external

import com.belrorix.adkit.internal.yl

/** A loaded ad: its type (null when this kit does not know the type it was served) and what the server gave for it. */
data class AdKitAd(val adType: yl?, val entity: AdKitAdEntity)

/**
 * What the server gave for one ad: g() its URL (the video, the app-install picture, the web page, or
 * the no-fill tracking address), h() the ad's id, and the app-install ad's store link.
 */
data class AdKitAdEntity(private val url: String, private val adId: String, val storeUrl: String? = null) {
  fun g(): String = url

  fun h(): String = adId
}
