package app.image.cache

import android.graphics.Bitmap

/**
 * Stores a picture where the user's pictures go; null when it could not be stored.
 */
interface ImageSaver {
    /**
     * Not suspending, so it runs on whatever thread the caller uses.
     */
    fun saveImage(fileName: String, bitmap: Bitmap): String?
}
