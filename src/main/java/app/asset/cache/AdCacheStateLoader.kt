/*
 * Rebuilds the ad caching state by parsing the owner's ad journal. If the journal parses to
 * nothing while files remain on disk, it wipes both the disk cache and the map.
 */
package app.asset.cache

import com.hyprmx.android.sdk.api.data.AssetCacheEntity
import com.hyprmx.android.sdk.utility.HyprMXLog

internal class AdCacheStateLoader(
    private val owner: AdCacheStore,
) {
    suspend operator fun invoke(): MutableMap<String, AssetCacheEntity> {
        val cachingStateMap = owner.adJournal.readJournal(owner.context)
            .let { owner.parseAdState(it) }.toMutableMap()
        // A null disk cache counts as size 0, so nothing is cleared. For example, size 5 with an
        // empty map clears both.
        val isJournalCleared = owner.assetDiskCache.diskCache?.size() ?: 0L > 0L && cachingStateMap.isEmpty()
        if (isJournalCleared) {
            HyprMXLog.e("Error loading ad cache state from disk. Clearing cache.")
            owner.assetDiskCache.clear()
            cachingStateMap.clear()
        }
        return cachingStateMap
    }
}
