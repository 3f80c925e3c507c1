package com.hyprmx.android.sdk.api.data

/**
 * The cache state of one downloaded asset and the ads that preload it.
 */
class AssetCacheEntity(val assetUrl: String) {
    var length: Long = 0
    var lastCacheDate: String? = null
    var cacheComplete: Boolean = false
    var assetCachingFailures: Int = 0
    val adsToPreloadIdSet: MutableSet<String> = mutableSetOf()
}
