package app.ad.component

import app.asset.cache.AdCacheStore

/**
 * Throws ClassCastException unless cacheController is an AdCacheStore.
 */
internal suspend fun InitializationDelegate.migrateVastCache() {
    (appModule.cacheController as AdCacheStore).migrateVastCache()
}
