/*
 * Every task reads cache.diskCache when it is invoked, so with no cache it returns false, 0 or
 * null. Reads close their snapshot through use, and a write is committed and flushed, or aborted
 * on IOException.
 */
package app.asset.cache

import android.content.Context
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope

/**
 * The entry operations that DiskCache runs on the IO dispatcher under its mutex. An entry holds one
 * value, kept in the file "<name>.0" of the cache directory.
 */
internal class ContainsTask(
    private val cache: DiskCache,
    private val name: String
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The entry exists when a snapshot can be opened; the snapshot is closed straight away.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        cache.diskCache?.get(name)?.use { true } ?: false
}

internal class StoreStreamTask(
    private val cache: DiskCache,
    private val stream: InputStream,
    private val name: String
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // A null editor, as when there is no cache, gives false without reading the stream.
        val editor = cache.diskCache?.edit(name) ?: return false
        return try {
            // Index 0 is the entry's only value, and the output stream is closed before commit.
            editor.newOutputStream(0).use { stream.copyTo(it) }
            editor.commit()
            cache.diskCache?.flush()
            true
        } catch (e: IOException) {
            HyprMXLog.e("Unable to store $name in the disk cache", e)
            // Abort releases the entry after a failed write; a failure of abort itself is ignored,
            // so false is still returned.
            try {
                editor.abort()
            } catch (ignored: IOException) {
            }
            false
        }
    }
}

internal class DeleteTask(
    private val cache: DiskCache,
    private val name: String
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = try {
        cache.diskCache?.remove(name) ?: false
    } catch (e: IOException) {
        HyprMXLog.e("Unable to delete $name from the disk cache", e)
        false
    }
}

internal class SizeTask(
    private val cache: DiskCache,
    private val name: String
) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long =
        cache.diskCache?.get(name)?.use { it.getLength(0) } ?: 0L
}

/**
 * Deletes every entry and the directory, then opens an empty cache again.
 */
internal class ClearTask(
    private val cache: DiskCache
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A failed delete is only logged, and openCache still runs so the cache is usable
            // afterwards.
            cache.diskCache?.delete()
        } catch (e: IOException) {
            HyprMXLog.e("Unable to clear the disk cache", e)
        }
        cache.openCache()
    }
}

internal class LoadStringTask(
    private val cache: DiskCache,
    private val context: Context,
    private val name: String
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? =
        cache.diskCache?.get(name)?.use {
            // Gives the path of the value file, not its content; the snapshot only shows that the
            // entry exists.
            File(DiskCache.cacheDir(context), "$name.0").absolutePath
        }
}
