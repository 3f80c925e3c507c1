/*
 * Downloads an image from a URL, decodes it into a bitmap and saves it through the delegated
 * ImageSaver, returning the saved path or a coded failure. All of fetchImage runs on the IO
 * dispatcher. The URL is checked first, then the response, then the decoded bitmap, then the save,
 * and each stage that fails yields its own error code.
 */
package app.image.cache

import android.graphics.BitmapFactory
import android.webkit.URLUtil
import app.initialization.engine.isValidUrl
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.network.NetworkResponse
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkImageLoader(
    private val networkController: NetworkController,
    private val imageSaver: ImageSaver,
) : FileStorage,
    ImageSaver by imageSaver {

    override suspend fun fetchImage(url: String): FetchResult<String> = withContext(Dispatchers.IO) {
        // Rejects file: URLs as well as any URL that isValidUrl refuses.
        if (url.isValidUrl() && !URLUtil.isFileUrl(url)) {
            try {
                val result =
                    networkController.request(url) { inputStream ->
                        inputStream.use { inputStream ->
                            BitmapFactory.decodeStream(inputStream)
                        }
                    }

                // A response that is not a success skips this block and ends in the download
                // failure below.
                if (result is NetworkResponse.Success) {
                    val downloadedImage = result.value
                    // A null bitmap means decoding failed; a bitmap counts as usable if either its
                    // width or its height is positive.
                    val isValid = downloadedImage != null && (downloadedImage.width > 0 || downloadedImage.height > 0)
                    if (isValid) {
                        val header = result.headers["Content-Disposition"]?.get(0)
                        // Uses the Content-Disposition header when present, else the URL; for
                        // example, .../cat.png yields cat.png, which MediaStoreImageSaver stores
                        // as PNG.
                        val fileName = URLUtil.guessFileName(url, header, null)
                        return@withContext saveImage(fileName, downloadedImage)?.let {
                            FetchResult.ParseSuccess(it)
                        } ?: FetchResult.Failure(
                            "Picture failed to store to disk",
                            FileStorage.ErrorCode.FAILED_TO_STORE_TO_DISK.code
                        )
                    } else {
                        return@withContext FetchResult.Failure(
                            "Picture failed to decode",
                            FileStorage.ErrorCode.FAILED_TO_DECODE.code
                        )
                    }
                }
            } catch (e: IllegalArgumentException) {
                // Only IllegalArgumentException is caught here; after logging, it falls through to
                // the download failure.
                HyprMXLog.e("Error making request to image url: ${e.message}")
            }

            return@withContext FetchResult.Failure(
                "Picture failed to download",
                FileStorage.ErrorCode.FAILED_TO_STORE_TO_DOWNLOAD.code
            )
        } else {
            HyprMXLog.e("Picture URI is invalid")
            return@withContext FetchResult.Failure(
                "Picture URI is invalid",
                FileStorage.ErrorCode.INVALID_URI.code
            )
        }
    }
}
