package app.asset.cache

import com.hyprmx.android.sdk.api.data.AssetCacheEntity
import kotlinx.coroutines.Job

/**
 * The VAST asset cache as the script's bridge and the SDK's start and stop use it.
 */
interface CacheController {
    /**
     * Ends the asset downloads started for this ad only.
     */
    suspend fun cancelDownloads(adId: String)

    /** Starts caching the asset for the ad; the job ends when the asset is cached or given up. */
    suspend fun cacheAsset(assetUrl: String, adId: String? = null): Job
    suspend fun deleteAsset(assetUrl: String)
    suspend fun findAd(adId: String): AssetCacheEntity
    suspend fun saveAd(adId: String, entity: AssetCacheEntity)
    suspend fun findAsset(assetUrl: String): AssetCacheEntity
    suspend fun saveAsset(assetUrl: String, entity: AssetCacheEntity)
    suspend fun removeAd(adId: String)
    suspend fun getCachedAds(): Map<String, AssetCacheEntity>

    /** Empties the cache; true when the disk cache is open again afterwards. */
    suspend fun reset(): Boolean
    /**
     * Unlike reset, it does not report whether the disk cache opened again.
     */
    suspend fun clearCache()

    /** Loads the cache state from the journals. */
    suspend fun refreshCache()

    /** Stops the downloads and drops the assets no ad needs. */
    suspend fun purgeCache()
    /**
     * Not suspending, so code outside a coroutine can call it during shutdown.
     */
    fun close()
}
