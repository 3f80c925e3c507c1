/*
 * Loads the asset cache map by passing the asset journal through the owner's parser. A non-empty
 * disk cache paired with an empty parsed map counts as a lost journal, so the disk cache is wiped.
 */
package app.asset.cache

import com.hyprmx.android.sdk.api.data.AssetCacheEntity
import com.hyprmx.android.sdk.utility.HyprMXLog

internal class AssetCacheStateLoader(
    private val owner: AdCacheStore,
) {
    suspend operator fun invoke(): MutableMap<String, AssetCacheEntity> {
        HyprMXLog.d("loadAssetCacheMap")
        return owner.assetJournal.readJournal(owner.context)
            .let { owner.parseAssetState(it) }.toMutableMap()
            .also {
                // The elvis operator binds tighter than the comparison, so this reads as (size or
                // 0) > 0 and the map is empty. Clearing the returned map too keeps the entries and
                // the disk in step.
                val isJournalCleared =
                    owner.assetDiskCache.diskCache?.size() ?: 0L > 0L && it.isEmpty()
                if (isJournalCleared) {
                    HyprMXLog.e("Error loading asset cache state from disk. Clearing cache.")
                    owner.assetDiskCache.clear()
                    it.clear()
                }
            }
    }
}
