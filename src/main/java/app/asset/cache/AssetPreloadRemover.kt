/*
 * Detaches one ad id from the preload set of a cached asset entity, and does nothing when the
 * store has no entity for the URL.
 */
package app.asset.cache

class AssetPreloadRemover(
    private val deps: Dependencies,
    private val variables: Variables
) {
    data class Dependencies(
        val cache: AdCacheStore
    )

    data class Variables(
        val assetUrl: String,
        val adId: String
    )

    private val cache = deps.cache
    private val assetUrl = variables.assetUrl
    private val adId = variables.adId

    suspend fun remove() {
        val entity = cache.findEntity(assetUrl) ?: return
        entity.adsToPreloadIdSet.remove(adId)
        // The entity is saved only once its set has become empty.
        if (entity.adsToPreloadIdSet.isEmpty()) {
            cache.saveEntity(entity)
        }
    }
}
