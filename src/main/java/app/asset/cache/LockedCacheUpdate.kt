/*
 * Records that an ad wants a URL preloaded. Holding the store's mutex on the IO dispatcher, it
 * finds or creates the entity for that URL's key, adds the ad id, and persists the entity.
 */
package app.asset.cache

import com.hyprmx.android.sdk.api.data.AssetCacheEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class LockedCacheUpdate(
    private val store: AdCacheStore,
    private val adId: String,
    private val url: String,
) {
    suspend operator fun invoke() {
        store.mutex.withLock {
            withContext(Dispatchers.IO) {
                val key = AdCacheStore.keyFor(url)
                val entity = store.entities[key] ?: AssetCacheEntity(url).let {
                    // If an entry appeared meanwhile, putIfAbsent returns that stored entity, and
                    // it receives the ad id instead of the new one.
                    store.entities.putIfAbsent(key, it) ?: it
                }
                entity.adsToPreloadIdSet.add(adId)
                store.persist(entity)
            }
        }
    }
}
