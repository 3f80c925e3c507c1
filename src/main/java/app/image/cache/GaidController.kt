package app.image.cache

import android.content.Context

/**
 * Looks up the device advertising id.
 */
interface GaidController {
    /**
     * Suspending, because the lookup may have to wait for its answer.
     */
    suspend fun getAdvertisingId(context: Context): GaidResult
}
