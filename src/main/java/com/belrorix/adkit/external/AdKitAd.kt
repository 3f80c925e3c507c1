package com.belrorix.adkit.external

import com.belrorix.adkit.internal.AdType

/** A loaded ad: its type (null when this kit does not know the type it was served) and what the server gave for it. */
data class AdKitAd(val adType: AdType?, val entity: AdKitAdEntity)

/**
 * What the server gave for one ad: its URL (the video, the app-install picture, the web page, or the
 * no-fill tracking address), the ad's id, and the app-install ad's store link.
 */
data class AdKitAdEntity(val url: String, val adId: String, val storeUrl: String? = null)
