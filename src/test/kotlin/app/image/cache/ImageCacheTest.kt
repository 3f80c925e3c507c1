/*
 * Covers the bitmap cache and the MediaStore image loader against a mock server. The cache retries
 * a failed download, then answers later fetches with the same Bitmap from memory and, after a new
 * cache is built on the same context, from disk with no new request. It gives up after three
 * failed attempts and caches nothing. The loader saves a downloaded picture as a MediaStore entry
 * that starts pending, and it reports distinct error codes for a bad URL, an undecodable body and
 * a server that is gone.
 */
package app.image.cache

import android.net.Uri
import android.provider.MediaStore
import com.hyprmx.android.sdk.network.HttpNetworkController
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class ImageCacheTest {
    private val context = RuntimeEnvironment.getApplication()
    private val network = HttpNetworkController(context)
    private val server = MockWebServer()

    /**
     * Encodes a 3×2 RGB image as PNG with desktop ImageIO, so the body decodes to width 3.
     */
    private fun png() = MockResponse().setBody(Buffer().write(ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()))

    @After
    fun stop() = server.shutdown()

    @Test
    fun downloadsThenAnswersFromMemoryAndDisk() = runBlocking {
        // A 500 then a PNG: one retry, two requests in all.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(png())
        val url = server.url("/icon.png").toString()
        val cache = BitmapCache(context, network)

        val first = cache.fetchImage(url) as FetchResult.ParseSuccess
        assertEquals(3, first.value.width)
        assertEquals(2, server.requestCount)
        // The second fetch returns the same Bitmap instance from memory without another request.
        assertSame(first.value, (cache.fetchImage(url) as FetchResult.ParseSuccess).value)

        // A new cache on the same context finds the image on disk, and the request count stays at
        // 2.
        val afterRestart = BitmapCache(context, network)
        assertTrue(afterRestart.isCached(url))
        assertTrue(afterRestart.fetchImage(url) is FetchResult.ParseSuccess)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun givesUpAfterItsRetriesOnHttpErrorsAndUndecodableImages() = runBlocking {
        // Makes invalid bytes fail to decode instead of the shadow producing a bitmap anyway.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // The 404, the 500 and the undecodable body use up all three attempts, so the queued PNG
        // is never requested.
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("not an image"))
        server.enqueue(png())
        val url = server.url("/broken.png").toString()
        val cache = BitmapCache(context, network)

        assertTrue(cache.fetchImage(url) is FetchResult.Failure)
        assertEquals(3, server.requestCount)
        assertTrue(!cache.isCached(url))
    }

    @Test
    fun storesAPictureInTheMediaStore() = runBlocking {
        // The file name in Content-Disposition becomes the entry's DISPLAY_NAME.
        server.enqueue(png().setHeader("Content-Disposition", "attachment; filename=\"photo.png\""))
        val loader = NetworkImageLoader(network, MediaStoreImageSaver(context))
        val resolver = shadowOf(context.contentResolver)
        val written = ByteArrayOutputStream()
        // Registers a stream for the content URI of the first inserted row, id 1, so the picture's
        // bytes land in written.
        resolver.registerOutputStream(
            Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString() + "/1"), written
        )

        val saved = loader.fetchImage(server.url("/download?id=1").toString()) as FetchResult.ParseSuccess
        assertTrue(written.size() > 0)
        val insert = resolver.insertStatements.single()
        // The result is the path of the inserted row's URI.
        assertEquals(insert.uri.path + "/1", saved.value)
        assertEquals("photo.png", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // The entry is updated with IS_PENDING 0 after the picture's bytes are written.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
    }

    @Test
    fun storePictureFailsOnBadUrlUndecodableImageAndNoServer() = runBlocking {
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        server.enqueue(MockResponse().setBody("not an image"))
        val loader = NetworkImageLoader(network, MediaStoreImageSaver(context))

        // A string that does not parse as a URL gives INVALID_URI without any request.
        assertEquals(FileStorage.ErrorCode.INVALID_URI.code, (loader.fetchImage("not a url") as FetchResult.Failure).code)
        assertEquals(
            FileStorage.ErrorCode.FAILED_TO_DECODE.code,
            (loader.fetchImage(server.url("/x.png").toString()) as FetchResult.Failure).code
        )
        // The URL is taken before shutdown, so it points at a port that no longer answers and the
        // store fails with FAILED_TO_STORE_TO_DOWNLOAD.
        val gone = server.url("/y.png").toString()
        server.shutdown()
        assertEquals(FileStorage.ErrorCode.FAILED_TO_STORE_TO_DOWNLOAD.code, (loader.fetchImage(gone) as FetchResult.Failure).code)
        // No failure case inserts a MediaStore row.
        assertTrue(shadowOf(context.contentResolver).insertStatements.isEmpty())
    }
}
