/*
 * Keeps two maps behind two journal files. One holds ad entries by ad id. The other holds asset
 * entries by the hashed URL that also names the asset's file in the disk cache. Each journal write
 * serializes the whole map, under the mutex. cacheAsset starts at most one live download job per
 * asset key. The job skips work when the journal and the disk both show the asset, and otherwise
 * repeats attempts while the result handler asks for a retry. Removing an ad ends in pruneCache,
 * which deletes every asset that no longer lists any ad to preload.
 */
package app.asset.cache

import android.content.Context
import app.image.cache.CacheStorage
import app.image.cache.DiskCacheJournal
import app.image.cache.ErrorType
import app.image.cache.PermissionUtils
import app.image.cache.VideoDownloader
import app.image.cache.VideoCacheController
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.api.data.AssetCacheEntity
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The VAST cache: ad entries by ad id and asset entries by the key of their URL, each kept in a
 * journal in the files directory, and the asset files in the disk cache. Downloads run in the
 * given scope and are retried as AssetCachingResultHandler decides.
 */
class AdCacheStore(
    private val clientErrorController: ClientErrorControllerIf,
    val context: Context,
    private val scope: CoroutineScope,
    private val threadAssert: ThreadAssert,
    networkController: NetworkController
) : CacheController {

    internal val assetDiskCache = DiskCache(context)
    /**
     * This is the same object as assetDiskCache, exposed through the AssetStorage view used for
     * open, delete and clear.
     */
    internal val storage: AssetStorage get() = assetDiskCache
    internal val adJournal: CacheStorage = DiskCacheJournal(AD_JOURNAL, clientErrorController)
    internal val assetJournal: CacheStorage = DiskCacheJournal(ASSET_JOURNAL, clientErrorController)
    /**
     * The downloader writes into the same disk cache that this store deletes from and clears.
     */
    private val videoCacheController: VideoDownloader =
        VideoCacheController(context, clientErrorController, networkController, assetDiskCache, scope)

    /** Guards the entries and the journal writes. */
    internal val mutex = Mutex()
    /**
     * Keyed by keyFor(assetUrl), not by the URL itself. Every lookup must hash first, or it
     * misses.
     */
    internal val entities: MutableMap<String, AssetCacheEntity> = ConcurrentHashMap()
    private val ads: MutableMap<String, AssetCacheEntity> = ConcurrentHashMap()
    /**
     * This holds one job per asset key. Entries are replaced when a finished job is found, and
     * removed on cancel or clear.
     */
    private val downloads: MutableMap<String, Job> = ConcurrentHashMap()

    internal fun parseAdState(journal: JSONObject): Map<String, AssetCacheEntity> = parseState(journal)

    internal fun parseAssetState(journal: JSONObject): Map<String, AssetCacheEntity> = parseState(journal)

    /**
     * Keys whose value is not a JSON object are dropped instead of failing the whole load.
     */
    private fun parseState(journal: JSONObject): Map<String, AssetCacheEntity> =
        journal.keys().asSequence().mapNotNull { key ->
            journal.optJSONObject(key)?.let { key to AssetCacheEntity.fromJson(it) }
        }.toMap()

    private fun journalOf(entries: Map<String, AssetCacheEntity>): String =
        JSONObject().apply { entries.forEach { (key, entity) -> put(key, entity.getParameters()) } }.toString()

    /** Writes the asset journal that holds the entity; callers hold the mutex. */
    internal suspend fun persist(entity: AssetCacheEntity) {
        HyprMXLog.d("Persisting asset cache state for ${entity.assetUrl}")
        assetJournal.writeJournal(context, journalOf(entities))
    }

    private suspend fun persistAds() {
        adJournal.writeJournal(context, journalOf(ads))
    }

    suspend fun loadString(name: String, context: Context): String? = storage.loadString(name, context)

    private suspend fun openIfClosed() {
        // The check and the open run under the mutex, so two downloads starting together open the
        // cache once.
        mutex.withLock {
            if (!storage.isOpen()) storage.openCache()
        }
    }

    override suspend fun cancelDownloads(adId: String) {
        entities.values.filter { adId in it.adsToPreloadIdSet }.forEach {
            // The cancelled job is also removed from the map, so a later cacheAsset for that URL
            // starts a fresh download.
            downloads.remove(keyFor(it.assetUrl))?.cancel()
        }
    }

    override suspend fun cacheAsset(assetUrl: String, adId: String?): Job {
        // With an ad id, LockedCacheUpdate runs for this ad and URL before any download is looked
        // up or started.
        adId?.let { LockedCacheUpdate(this, it, assetUrl)() }
        val key = keyFor(assetUrl)
        // A second call for a URL whose job is still active gets that same job back. A completed
        // or cancelled job is replaced by a new launch.
        downloads[key]?.takeIf { it.isActive }?.let { return it }
        return scope.launch(Dispatchers.IO) { download(assetUrl) }.also { downloads[key] = it }
    }

    private suspend fun download(assetUrl: String) {
        threadAssert.runningOnBackgroundThread()
        openIfClosed()
        // An unknown URL gets a fresh entity here, which is not put into the map at this point.
        val entity = findAsset(assetUrl)
        val located = CachedAssetLocator(
            CachedAssetLocator.Dependencies(this),
            CachedAssetLocator.Variables(assetUrl, context)
        ).locate()
        // Skipping needs both the journal flag and a file the locator actually finds. A complete
        // flag whose file is gone still downloads again.
        if (entity.cacheComplete && located != null) {
            HyprMXLog.d("Asset already cached for url: $assetUrl")
            return
        }
        // The loop ends when the handler returns false, or after the current attempt once the job
        // has been cancelled.
        do {
            val result = videoCacheController.downloadVideo(assetUrl)
            val retry = AssetCachingResultHandler(
                AssetCachingResultHandler.Dependencies(this),
                AssetCachingResultHandler.Variables(result, entity),
                AssetCachingResultHandler.Events()
            ).handle()
        } while (retry && currentCoroutineContext().isActive)
        // The report needs at least three recorded failures. For example, 3 failures with the
        // asset still incomplete sends "after 3 attempts".
        if (!entity.cacheComplete && entity.assetCachingFailures > 2) {
            clientErrorController.sendClientError(
                ErrorType.HYPRErrorTypeVastCachingAssetError,
                "Failed to cache asset after ${entity.assetCachingFailures} attempts: $assetUrl",
                4
            )
        }
    }

    override suspend fun deleteAsset(assetUrl: String) {
        storage.delete(keyFor(assetUrl))
        // Only the in-memory flag changes; no journal is written here.
        findEntity(assetUrl)?.cacheComplete = false
    }

    /**
     * The ad entry, or a new one for an unknown id. An ad whose media asset is known carries that
     * asset's cache state, so the script sees whether its video is on disk.
     */
    override suspend fun findAd(adId: String): AssetCacheEntity {
        // A new entry for an unknown id is returned but not stored. Copying the asset's state into
        // a stored ad changes it in memory only, without a journal write.
        val ad = ads[adId] ?: AssetCacheEntity().also { it.id = adId }
        ad.mediaAssetURL?.let { findEntity(it) }?.let { asset ->
            ad.cacheComplete = asset.cacheComplete
            ad.length = asset.length
            ad.lastCacheDate = asset.lastCacheDate
            ad.assetCachingFailures = asset.assetCachingFailures
        }
        return ad
    }

    override suspend fun saveAd(adId: String, entity: AssetCacheEntity) {
        mutex.withLock {
            ads[adId] = entity
            // Written inside the lock, so the ad journal always matches the map at the moment of
            // the write.
            persistAds()
        }
    }

    internal fun findEntity(assetUrl: String): AssetCacheEntity? = entities[keyFor(assetUrl)]

    override suspend fun findAsset(assetUrl: String): AssetCacheEntity =
        findEntity(assetUrl) ?: AssetCacheEntity(assetUrl)

    override suspend fun saveAsset(assetUrl: String, entity: AssetCacheEntity) {
        mutex.withLock {
            entities[keyFor(assetUrl)] = entity
            persist(entity)
        }
    }

    internal suspend fun updateAsset(assetUrl: String, entity: AssetCacheEntity) = saveAsset(assetUrl, entity)

    internal suspend fun saveEntity(entity: AssetCacheEntity) = saveAsset(entity.assetUrl, entity)

    /** Deletes the assets that no ad is waiting for, from disk and from the journal. */
    internal suspend fun pruneCache() {
        mutex.withLock {
            // filterValues builds a new map, so removing from entities inside the loop does not
            // disturb the iteration.
            entities.filterValues { it.adsToPreloadIdSet.isEmpty() }.keys.forEach { key ->
                HyprMXLog.d("Pruning asset ${entities[key]?.assetUrl}")
                storage.delete(key)
                entities.remove(key)
            }
            // The journal is rewritten even when nothing was pruned.
            assetJournal.writeJournal(context, journalOf(entities))
        }
    }

    override suspend fun removeAd(adId: String) {
        mutex.withLock {
            // The ad leaves the map and its journal before its assets are touched.
            ads.remove(adId)
            persistAds()
        }
        entities.values.filter { adId in it.adsToPreloadIdSet }.forEach {
            AssetPreloadRemover(AssetPreloadRemover.Dependencies(this), AssetPreloadRemover.Variables(it.assetUrl, adId)).remove()
        }
        // This runs after the removers, so it deletes whichever assets are left with an empty
        // preload set.
        pruneCache()
    }

    /**
     * This is a snapshot copy; later changes to the ads are not reflected in it.
     */
    override suspend fun getCachedAds(): Map<String, AssetCacheEntity> = ads.toMap()

    override suspend fun reset(): Boolean {
        clearCache()
        // The result tells whether the storage is still open after it has been cleared.
        return storage.isOpen()
    }

    override suspend fun clearCache() {
        // Downloads are cancelled before the lock is taken, then maps, journals and files are
        // cleared together under it.
        downloads.values.forEach { it.cancel() }
        downloads.clear()
        mutex.withLock {
            ads.clear()
            entities.clear()
            adJournal.deleteJournal(context)
            assetJournal.deleteJournal(context)
            storage.clear()
        }
    }

    override suspend fun refreshCache() {
        openIfClosed()
        mutex.withLock {
            // Both loaders run under the lock, and their results replace the in-memory maps
            // entirely rather than merging.
            val loadedAds = AdCacheStateLoader(this)()
            val loadedAssets = AssetCacheStateLoader(this)()
            ads.clear()
            ads.putAll(loadedAds)
            entities.clear()
            entities.putAll(loadedAssets)
        }
        pruneCache()
    }

    override suspend fun purgeCache() {
        // Unlike clearCache, this keeps the entries and only prunes assets that no ad is waiting
        // for.
        downloads.values.forEach { it.cancel() }
        downloads.clear()
        pruneCache()
    }

    override fun close() {
        storage.close()
    }

    companion object {
        private const val AD_JOURNAL = "hyprmx_ad_cache_journal"
        private const val ASSET_JOURNAL = "hyprmx_asset_cache_journal"

        /** The key of an asset URL, in the journal and on disk alike. */
        fun keyFor(url: String): String = PermissionUtils.md5(url)
    }
}
