package com.hyprmx.android.sdk.api.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * The cache state of one downloaded asset and the ads that preload it. The VAST cache keeps its ad
 * entries in the same shape (keyed by ad id, with the ad's tag and media URLs); both are written to
 * their journals as this JSON and updated from the state JSON of the script's asset loader.
 */
class AssetCacheEntity(val assetUrl: String = "") {
    var id: String? = null
    var url: String? = null
    var mediaAssetURL: String? = null
    var length: Long = 0
    var lastCacheDate: String? = null
    var cacheComplete: Boolean = false
    var assetCachingFailures: Int = 0
    val adsToPreloadIdSet: MutableSet<String> = mutableSetOf()

    /** Takes every field the JSON holds; the others keep their values. */
    fun updateFromJson(json: String) = update(JSONObject(json))

    private fun update(json: JSONObject) {
        // Each field is taken only when its key is present, so a partial update keeps the rest.
        if (json.has(ID)) id = json.optString(ID)
        if (json.has(URL)) url = json.optString(URL)
        if (json.has(MEDIA_ASSET_URL)) mediaAssetURL = json.optString(MEDIA_ASSET_URL)
        if (json.has(LENGTH)) length = json.optLong(LENGTH)
        if (json.has(LAST_CACHE_DATE)) lastCacheDate = json.optString(LAST_CACHE_DATE)
        if (json.has(CACHE_COMPLETE)) cacheComplete = json.optBoolean(CACHE_COMPLETE)
        if (json.has(FAILURES)) assetCachingFailures = json.optInt(FAILURES)
        // Ids are only added, never removed, and duplicates collapse, so the set grows across
        // updates.
        json.optJSONArray(ADS_TO_PRELOAD)?.let { ids ->
            for (i in 0 until ids.length()) adsToPreloadIdSet.add(ids.getString(i))
        }
    }

    /** The entry as JSON: what the journal keeps and the parameters sent for it. */
    fun getParameters(): JSONObject = JSONObject().apply {
        // In org.json, put with a null value removes the key, so unset fields are left out of the
        // JSON.
        put(ASSET_URL, assetUrl)
        put(ID, id)
        put(URL, url)
        put(MEDIA_ASSET_URL, mediaAssetURL)
        put(LENGTH, length)
        put(LAST_CACHE_DATE, lastCacheDate)
        put(CACHE_COMPLETE, cacheComplete)
        put(FAILURES, assetCachingFailures)
        put(ADS_TO_PRELOAD, JSONArray(adsToPreloadIdSet.toList()))
    }

    fun toJSONString(): String = getParameters().toString()

    companion object {
        private const val ASSET_URL = "assetUrl"
        private const val ID = "id"
        private const val URL = "url"
        private const val MEDIA_ASSET_URL = "mediaAssetURL"
        private const val LENGTH = "length"
        private const val LAST_CACHE_DATE = "lastCacheDate"
        private const val CACHE_COMPLETE = "cacheComplete"
        private const val FAILURES = "assetCachingFailures"
        private const val ADS_TO_PRELOAD = "adsToPreloadIdSet"

        // assetUrl is fixed here at construction. update never changes it.
        fun fromJson(json: JSONObject) = AssetCacheEntity(json.optString(ASSET_URL)).apply { update(json) }
    }
}
