/*
 * Keeps bitmaps fetched by URL in two layers: soft references in memory and PNG files in the app
 * cache directory, named from the URL's hash code. fetchImage downloads and stores on a miss; on a
 * hit it reads memory first, then disk. preload runs the same download without returning the
 * image, and skips URLs already downloading. Downloads decode the response stream straight into a
 * bitmap, trying up to maxRetries times, and all work runs on the IO dispatcher.
 */
package app.image.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.network.NetworkResponse
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BitmapCache(
    private val context: Context,
    private val networkController: NetworkController,
    private val memoryCache: MutableMap<String, SoftReference<Bitmap>> = ConcurrentHashMap(),
    private val maxRetries: Int = MAX_RETRIES
): ImageSource {

    /**
     * Holds URLs whose download is underway. downloadAndCache adds and removes them; only preload
     * reads the set, to skip repeat downloads.
     */
    private val inProgressUrls = ConcurrentHashMap.newKeySet<String>()

    override suspend fun fetchImage(url: String): FetchResult<Bitmap> = withContext(Dispatchers.IO) {
        HyprMXLog.d("fetching [$url]")
        if (!isCached(url)) {
            return@withContext downloadAndCache(url)
        }
        // A hit can still end in Failure with code 0 here, when the memory reference was cleared
        // and the disk file doesn't decode.
        return@withContext getBitmap(url)?.let {
            FetchResult.ParseSuccess(it)
        } ?: FetchResult.Failure("Failed to retrieve image from cache", 0, null)
    }

    override suspend fun preload(url: String): Unit = withContext(Dispatchers.IO) {
        when {
            inProgressUrls.contains(url) -> HyprMXLog.d("Image $url download already in progress")
            !isCached(url) -> downloadAndCache(url)
            else -> HyprMXLog.d("Image $url already cached")
        }
    }

    override suspend fun isCached(url: String): Boolean {
        return withContext(Dispatchers.IO) {
            // A memory entry whose SoftReference was cleared counts only if the disk file is there.
            memoryCache[url]?.get() != null || getCacheFile(url).exists()
        }
    }

    suspend fun downloadAndCache(url: String): FetchResult<Bitmap> = withContext(Dispatchers.IO) {
        inProgressUrls.add(url)
        when (val bitmap = fetchBitmap(url)) {
            null -> FetchResult.Failure("Failed to download and cache image", 0, null)
            else -> {
                storeBitmap(bitmap, url)
                FetchResult.ParseSuccess(bitmap)
            }
        }.also {
            // Runs after either branch, so the URL leaves the in-progress set on success and on
            // failure.
            inProgressUrls.remove(url)
        }
    }

    suspend fun fetchBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        HyprMXLog.d("---fetchBitmap($url)")
        // The counter drops after each attempt. With the default of 3, the loop makes at most
        // three requests; for example, fail, fail, success stops after the third.
        var retryCount = maxRetries
        var bitmap: Bitmap? = null

        do {
            val response = networkController.request(url) {
                it.use { stream -> BitmapFactory.decodeStream(stream) }
            }

            when (response) {
                is NetworkResponse.Success -> {
                    // A Success wrapper with a non-successful status leaves bitmap null, so the
                    // loop tries again.
                    if (response.isResponseCodeSuccessful()) {
                        bitmap = response.value
                    } else {
                        HyprMXLog.e("error fetching bitmap $url")
                    }
                }
                else -> {
                    HyprMXLog.e("error fetching bitmap $url")
                }
            }
            retryCount--
        } while (bitmap == null && retryCount > 0)

        bitmap
    }

    suspend fun storeBitmap(bitmap: Bitmap, url: String) = withContext(Dispatchers.IO) {
        // The memory entry is written before the disk write, so an IOException below still leaves
        // the bitmap in memory while its reference lives.
        memoryCache[url] = SoftReference(bitmap)
        // Store to the disk
        try {
            BufferedOutputStream(FileOutputStream(context.cacheDir.resolve(getCacheFilename(url))), BUFFER_SIZE).use { bos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos)
                bos.flush()
            }
        } catch (e: IOException) {
            HyprMXLog.e("Exception storing the image $url to disk", e)
        }
    }

    suspend fun getBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        // A missing or cleared reference falls back to decoding the file, which gives null if the
        // file is absent or unreadable.
        memoryCache[url]?.get() ?: loadFromDisk(url)
    }

    suspend fun loadFromDisk(url: String): Bitmap? = withContext(Dispatchers.IO) {
        BitmapFactory.decodeFile(getCacheFile(url).absolutePath)
    }

    suspend fun getCacheFile(url: String): File = withContext(Dispatchers.IO) {
        context.cacheDir.resolve(getCacheFilename(url))
    }

    /**
     * The same URL always maps to the same file name; for example, "abc" hashes to 96354. A
     * negative hash keeps its minus sign in the name.
     */
    private fun getCacheFilename(url: String) = url.hashCode().toString()

    companion object {
        private const val BUFFER_SIZE = 65535
        private const val MAX_RETRIES = 3
    }
}
