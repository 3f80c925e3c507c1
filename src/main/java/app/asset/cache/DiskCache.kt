/*
 * Stores named assets in a size-limited LRU cache under the app's files directory. openCache must
 * run first to create the DiskLruCache. Each entry operation takes one shared Mutex, then runs a
 * task object on the IO dispatcher, passing this instance so the task can reach diskCache. close
 * does not take the mutex.
 */
package app.asset.cache

import android.content.Context
import com.jakewharton.disklrucache.DiskLruCache
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class DiskCache(private val context: Context) : AssetStorage {

    private val mutex = Mutex()
    /**
     * Null until openCache succeeds, and stays null if opening throws IOException.
     */
    var diskCache: DiskLruCache? = null

    /**
     * Builds the same path as the companion cacheDir, which openCache uses instead.
     */
    fun cacheDirectory(context: Context): File {
        return File(context.filesDir.path + File.separator + "hyprmx_cache")
    }

    override suspend fun openCache() {
        withContext(Dispatchers.IO) {
            val dir = cacheDir(context)

            diskCache = try {
                // Arguments are directory, app version 1, one value per entry, and the size limit
                // past which least recently used entries are evicted.
                DiskLruCache.open(
                    dir,
                    1,
                    1,
                    MAX_CACHE_SIZE
                )
            } catch (e: IOException) {
                // A failed open is only logged, so isOpen later reports false.
                HyprMXLog.e("Unable to create DiskLruCache", e)
                null
            }

            diskCache?.let {
                HyprMXLog.d("DiskLRUCache created successfully")
            }
        }
    }

    // Open only when the cache exists and has not been closed.
    override suspend fun isOpen(): Boolean = withContext(Dispatchers.IO) {
        return@withContext !(diskCache?.isClosed() ?: true)
    }

    override suspend fun contains(name: String): Boolean {
        // The mutex keeps the tasks from overlapping.
        return mutex.withLock {
            withContext(Dispatchers.IO, ContainsTask(this@DiskCache, name))
        }
    }

    override suspend fun store(name: String, stream: InputStream): Boolean {
        return mutex.withLock {
            withContext(Dispatchers.IO, StoreStreamTask(this@DiskCache, stream, name))
        }
    }

    override suspend fun delete(name: String): Boolean {
        return mutex.withLock {
            withContext(Dispatchers.IO, DeleteTask(this@DiskCache, name))
        }
    }

    override suspend fun getLength(name: String): Long {
        return mutex.withLock {
            withContext(Dispatchers.IO, SizeTask(this@DiskCache, name))
        }
    }

    /**
     * With no declared return type, clear returns whatever ClearTask yields.
     */
    override suspend fun clear() = mutex.withLock {
        withContext(Dispatchers.IO, ClearTask(this@DiskCache))
    }

    override suspend fun loadString(name: String, context: Context): String? {
        // Waits on the same mutex as the other entry operations.
        return mutex.withLock {
            withContext(Dispatchers.IO, LoadStringTask(this@DiskCache, context, name))
        }
    }

    /**
     * Runs on the caller's thread without holding the mutex.
     */
    override fun close() {
        diskCache?.close()
    }

    companion object {
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes, kept in Long by the 100L literal.
         */
        private const val MAX_CACHE_SIZE = 100L * 1024 * 1024

        /**
         * @param context Context whose files directory holds the cache.
         * @return The disk cache directory.
         */
        fun cacheDir(context: Context): File {
            return File(context.filesDir.path + File.separator + "hyprmx_cache")
        }
    }
}
