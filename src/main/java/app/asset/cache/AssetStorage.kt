package app.asset.cache

import android.content.Context
import java.io.InputStream

/**
 * Named entries of downloaded assets on disk, as VideoCacheController and AdCacheStore use them.
 */
interface AssetStorage {
    suspend fun openCache()
    suspend fun isOpen(): Boolean
    suspend fun contains(name: String): Boolean
    suspend fun store(name: String, stream: InputStream): Boolean
    suspend fun delete(name: String): Boolean
    suspend fun getLength(name: String): Long
    suspend fun clear(): Boolean

    /**
     * @return the path of the entry's file, or null when there is no such entry.
     */
    suspend fun loadString(name: String, context: Context): String?
    fun close()
}
