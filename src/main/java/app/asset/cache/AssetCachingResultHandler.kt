/*
 * Applies one video download result to an asset cache entity and the store that holds it.
 * Dependencies, Variables and Events are bundled at construction and unpacked into private fields,
 * so handle() is the only entry point and works on one result for one entity. Logging defaults to
 * HyprMXLog but can be replaced through Events. handle() returns true only for a failed download
 * whose entity has failed at most twice. Every other outcome returns false, including a caught
 * IllegalStateException.
 */
package app.asset.cache

import app.image.cache.PermissionUtils
import app.image.cache.VideoDownloader
import com.hyprmx.android.sdk.api.data.AssetCacheEntity
import com.hyprmx.android.sdk.utility.HyprMXLog

class AssetCachingResultHandler(
    private val deps: Dependencies,
    private val variables: Variables,
    private val evts: Events
) {
    data class Dependencies(
        val cache: AdCacheStore
    )

    data class Variables(
        val result: VideoDownloader.DownloadResult,
        val entity: AssetCacheEntity
    )

    data class Events(
        val log: (String) -> Unit = { HyprMXLog.d(it) },
        val logWarning: (String) -> Unit = { HyprMXLog.w(it) },
        val logError: (String, Throwable) -> Unit = { msg, e -> HyprMXLog.e(msg, e) }
    )

    private val cache = deps.cache
    private val result = variables.result
    private val entity = variables.entity
    private val log = evts.log
    private val logWarning = evts.logWarning
    private val logError = evts.logError

    suspend fun handle(): Boolean {
        return try {
            when (val finalResult = result) {
                is VideoDownloader.DownloadResult.DownloadFailure -> {
                    logWarning("Error caching video for url: ${entity.assetUrl}")
                    entity.assetCachingFailures += 1
                    if (finalResult.deleteAsset) {
                        cache.deleteAsset(entity.assetUrl)
                        cache.pruneCache()
                    }
                    // Example: a count of 2 becomes 3 above, so the cache is pruned and false is
                    // returned; a count of 1 becomes 2, and true is returned.
                    if (entity.assetCachingFailures > 2) {
                        cache.pruneCache()
                        false
                    } else {
                        true
                    }
                }
                is VideoDownloader.DownloadResult.DownloadSuccess -> {
                    if (finalResult.playable) {
                        log("Video successfully cached for url: ${entity.assetUrl}")
                        entity.length = finalResult.length
                        entity.lastCacheDate = PermissionUtils.getUtcTimestamp()
                        // A playable download clears the failure count, so earlier failures don't
                        // carry over.
                        entity.assetCachingFailures = 0
                        entity.cacheComplete = true
                    } else {
                        log("Video is not playable for url: ${entity.assetUrl}")
                        cache.deleteAsset(entity.assetUrl)
                        entity.assetCachingFailures += 1
                    }
                    // Both success branches persist the entity here, with or without cacheComplete
                    // set, and both return false.
                    cache.updateAsset(entity.assetUrl, entity)
                    false
                }
                else -> false
            }
        } catch (e: IllegalStateException) {
            logError("Exception while putting video to disk", e)
            false
        }
    }
}
