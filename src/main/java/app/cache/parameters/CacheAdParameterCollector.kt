/*
 * Binds a CacheController to the cached-ad extensions; getParameters reports every cached entry,
 * while collectPlacementParameters reports only one placement's.
 */
package app.cache.parameters

import app.asset.cache.CacheController
import org.json.JSONObject

class CacheAdParameterCollector(
    val cacheController: CacheController
) : AdParameterCollector {

    suspend override fun getParameters(): JSONObject = buildPreloadedParameters()

    /**
     * 从缓存中提取指定广告位的广告参数，放入新的 JSONObject
     */
    suspend fun collectPlacementParameters(placement: String): JSONObject = buildPlacementParameters(placement)
}
