/*
 * Suspending operations on assets kept on disk under a name, from opening the store to clearing
 * it; only close runs without suspending.
 */
package app.asset.cache

import android.content.Context
import java.io.InputStream

/**
 * Named assets kept on disk.
 */
interface AssetStorage {
    suspend fun openCache()
    suspend fun isOpen(): Boolean
    suspend fun contains(name: String): Boolean
    suspend fun store(name: String, stream: InputStream): Boolean
    suspend fun delete(name: String): Boolean
    suspend fun getLength(name: String): Long
    suspend fun clear()
    suspend fun loadString(name: String, context: Context): String?
    fun close()
}
