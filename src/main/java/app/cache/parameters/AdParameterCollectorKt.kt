/*
 * Turns cached ad entries into request parameters: the collect functions read the cache store's
 * map and gather each entry's parameters into a JSONArray, and the build functions wrap a
 * non-empty array under "preloaded_ads". Every function requires the receiver to be a
 * CacheAdParameterCollector whose controller is an AdCacheStore, or the casts throw.
 */
package app.cache.parameters

import app.asset.cache.AdCacheStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * 收集指定广告位在缓存中的广告参数（无缓存条目时返回空数组）
 */
suspend fun AdParameterCollector.collectPlacementAdParameters(placement: String): JSONArray {
    val adParameters = JSONArray()
    val store = (this as CacheAdParameterCollector).cacheController as AdCacheStore
    // A placement with no cached entry yields null, so the array stays empty and the build step
    // leaves out the key.
    val preloaded = store.getCachedAds()[placement]?.getParameters()
    
    preloaded?.let { adParameters.put(it) }
    return adParameters
}

/**
 * 收集缓存中所有广告条目的参数
 */
suspend fun AdParameterCollector.collectAllAdParameters(): JSONArray
{
    val adParameters = JSONArray()
    val store = (this as CacheAdParameterCollector).cacheController as AdCacheStore
    
    for ((_, value) in store.getCachedAds()) {
        adParameters.put(value.getParameters())
    }
    return adParameters
}

/**
 * 非空时将所有缓存广告参数放入 "preloaded_ads"
 */
suspend fun AdParameterCollector.buildPreloadedParameters(): JSONObject
{
    val result = JSONObject()
    val adParameters = collectAllAdParameters()
    if (adParameters.length() != 0) {
        result.put("preloaded_ads", adParameters)
    }
    return result
}

/**
 * 非空时将指定广告位的缓存广告参数放入 "preloaded_ads"
 */
suspend fun AdParameterCollector.buildPlacementParameters(placement: String): JSONObject
{
    val result = JSONObject()
    val adParameters = collectPlacementAdParameters(placement)
    if (adParameters.length() != 0) {
        result.put("preloaded_ads", adParameters)
    }
    return result
}
