/*
 * Downloads a video into asset storage, keyed by the MD5 of its URL, and then checks the result
 * before reporting success. The response must be successful and must have been written to disk.
 * Its length must be below the free storage, and the stored length must equal the expected length.
 * The asset's playability is then checked and returned inside DownloadSuccess. Failures come back
 * as DownloadFailure, with deleteAsset set when the stored data is missing or incomplete. Storage
 * shortages and unplayable files are also sent to the client error controller. Coroutine work runs
 * in the injected scope's context.
 */
package app.image.cache

import android.content.Context
import app.asset.cache.AssetStorage
import app.image.cache.VideoDownloader.DownloadResult
import app.image.cache.VideoDownloader.DownloadResult.DownloadFailure
import app.image.cache.VideoDownloader.DownloadResult.DownloadSuccess
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.network.NetworkResponse
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class VideoCacheController(
    private val context: Context,
    private val clientErrorController: ClientErrorControllerIf,
    private val networkRequestController: NetworkController,
    private val diskLruCacheHelper: AssetStorage,
    private val scope: CoroutineScope,
) : VideoDownloader, CoroutineScope {

    /**
     * Delegating to the injected scope means cancelling that scope also cancels work launched from
     * this controller.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun getFreeSpace(): Long = PermissionUtils.getAvailableStorageBytes()

    override fun isPlayable(mediaFilePath: String): Boolean = PermissionUtils.isPlayableMedia(mediaFilePath)

    override suspend fun downloadVideo(url: String): DownloadResult = withContext(Dispatchers.IO) {
        HyprMXLog.d("Starting video download.")
        try {
            // Hashing the URL gives the same URL the same cache entry on every call.
            val assetKey = PermissionUtils.md5(url)
            diskLruCacheHelper.contains(assetKey)

            // The lambda writes the response body into storage under assetKey while the request
            // runs.
            val fileResponse = networkRequestController.request(url) {
                diskLruCacheHelper.store(assetKey, it)
            }
            // Any other response, or an unsuccessful response code, falls through to a plain
            // DownloadFailure at the end.
            if (fileResponse is NetworkResponse.Success && fileResponse.isResponseCodeSuccessful()) {
                // A false value means the body was not written to disk.
                if (fileResponse.value) {
                    val freeSpace = getFreeSpace()
                    // The comparison is strict, so a 500-byte video with exactly 500 bytes free
                    // counts as insufficient storage.
                    if (fileResponse.length < freeSpace) {
                        val downloadedContentLength = diskLruCacheHelper.getLength(assetKey)
                        // Playability is checked before the length comparison, so an unplayable
                        // file is reported even if the download is also incomplete.
                        val isPlayable = verifyAsset(assetKey)

                        // For example, 800 stored bytes against an expected 1000 gives a failure
                        // that asks for the partial asset to be deleted.
                        if (downloadedContentLength == fileResponse.length) {
                            return@withContext DownloadSuccess(isPlayable, fileResponse.length)
                        } else {
                            val errorMessage = """
                            |Incomplete Download. 
                            |Downloaded: $downloadedContentLength. Expected: ${fileResponse.length}.""".trimMargin()
                            HyprMXLog.e(errorMessage)
                            return@withContext DownloadFailure(deleteAsset = true)
                        }
                    } else {
                        val errorMessage = "Failed to cache vast video. Insufficient storage. \n                  Free space left: $freeSpace, \n                  video length: ${fileResponse.length}, \n                  video url: $url".trimMargin()
                        clientErrorController.sendClientError(
                            ErrorType.HYPRErrorTypeVastCachingAssetError,
                            errorMessage,
                            4
                        )
                        // Unlike the incomplete and not-stored cases, no deletion is requested
                        // here.
                        return@withContext DownloadFailure()
                    }
                } else {
                    val errorMessage = "Download not put to disk."
                    HyprMXLog.e(errorMessage)
                    return@withContext DownloadFailure(deleteAsset = true)
                }
            }
            return@withContext DownloadFailure()
        } catch (e: Exception) {
            // When the scope is no longer active, the exception is treated as cancellation and
            // logged only at debug level; both paths return a failure.
            if (isActive) {
                HyprMXLog.e("Exception downloading video", e)
            } else {
                HyprMXLog.d("Download cancelled for $url")
            }
            return@withContext DownloadFailure()
        }
    }

    /**
     * The asset counts as playable only if storage returns a path for the key and that path passes
     * the playability check.
     */
    private suspend fun verifyAsset(assetKey: String): Boolean = withContext(Dispatchers.IO) {
        // grab the asset
        val filePath = diskLruCacheHelper.loadString(assetKey, context)
        return@withContext if (filePath != null && isPlayable(filePath)) {
            true
        } else {
            val errorMessage = "Video NOT playable with asset key: $assetKey"
            HyprMXLog.e(errorMessage)
            clientErrorController.sendClientError(
                ErrorType.HYPRErrorTypeVastCachingAssetError,
                errorMessage,
                4
            )
            false
        }
    }
}
