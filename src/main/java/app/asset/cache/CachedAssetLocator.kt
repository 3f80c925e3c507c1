package app.asset.cache

import android.content.Context
import app.image.cache.PermissionUtils

class CachedAssetLocator(
    private val deps: Dependencies,
    private val variables: Variables
) {
    data class Dependencies(
        val cache: AdCacheStore
    )

    data class Variables(
        val assetUrl: String,
        val context: Context
    )

    private val cache = deps.cache
    private val assetUrl = variables.assetUrl
    private val context = variables.context

    suspend fun locate(): String? {
        // The disk key is the MD5 of the URL. Any exception yields null, as does a missing
        // entry.
        val hashedUrl = PermissionUtils.md5(assetUrl)
        return try {
            if (cache.storage.contains(hashedUrl)) {
                return cache.loadString(hashedUrl, context)
            }
            null
        } catch (e: Exception) {
            null
        }
    }
}
