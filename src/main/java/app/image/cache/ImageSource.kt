package app.image.cache

import android.graphics.Bitmap

/**
 * Gives images by URL, keeping them once downloaded.
 */
interface ImageSource {
    suspend fun fetchImage(url: String): FetchResult<Bitmap>
    /**
     * Fills the cache without handing the image back.
     */
    suspend fun preload(url: String)
    suspend fun isCached(url: String): Boolean
}
