/*
 * Serves a 4096-byte video and a small PNG from a mock server and drives the VAST cache through
 * its bridge as the core script would: cache an asset, commit an offer, retrieve it, remove it and
 * reset the cache. After each bridge call, settle waits for the work launched on the IO scope, and
 * the test then checks files on disk, the asset journal, the store, the scripts sent back and the
 * errors recorded. Other tests cover retries after HTTP 500, too little free space, a video the
 * media player cannot prepare and a corrupt ad journal read on reopening.
 */
package app.asset.cache

import android.content.Context
import android.os.Environment
import app.image.cache.ErrorType
import app.image.cache.PermissionUtils
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs

/** A5: the VAST cache as the core script drives it through its bridge. */
@RunWith(RobolectricTestRunner::class)
class VastCacheTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cache = CacheFixture(context, scope)
    /**
     * Bytes run 0 to 127, then -128 to -1, and repeat (index 256 gives 0 again), so a content
     * comparison catches truncated or reordered data.
     */
    private val video = ByteArray(4096) { it.toByte() }

    @Before
    fun setUp() {
        val png = pngBytes()
        // Any path other than the two assets gets HTTP 500, which the retry test relies on.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/video.mp4" -> MockResponse().setBody(Buffer().write(video))
                "/image.png" -> MockResponse().setBody(Buffer().write(png))
                else -> MockResponse().setResponseCode(500)
            }
        }
        server.start()
        // Registers 100,000 free and available blocks for the data directory, enough room for the
        // video; one test overrides this with none.
        ShadowStatFs.registerStats(Environment.getDataDirectory().path, 100_000, 100_000, 100_000)
        // Every video the player opens reports a duration of 1000 ms with no preparation delay, so
        // the cached file passes the playability check.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Loops because a finishing coroutine can launch further children; it returns only when the
     * scope has no active child left.
     */
    private fun settle() = runBlocking {
        while (true) {
            // The scope's own Job is a SupervisorJob, so a failed download does not cancel the
            // other children or the scope.
            val running = scope.coroutineContext[Job]!!.children.filter { it.isActive }.toList()
            if (running.isEmpty()) break
            running.joinAll()
        }
    }

    /**
     * Expects the cached file in the disk cache directory, named by the MD5 of its URL plus ".0".
     */
    private fun cachedFile(url: String) = File(DiskCache.cacheDir(context), PermissionUtils.md5(url) + ".0")

    @Test
    fun cachesCommitsAnswersAndRemovesAnOfferAsTheScriptAsks() {
        val url = server.url("/video.mp4").toString()
        val bridge = cache.bridge

        // One video and one image request make the two server requests counted below.
        bridge.cacheVastAssetForOffer("ad1", url, false)
        bridge.preloadPortraitImage(server.url("/image.png").toString(), 10, 10, false)
        settle()
        assertTrue(cachedFile(url).readBytes().contentEquals(video))
        // The journal is a JSON object keyed by keyFor(url); the entry records completion, a UTC
        // date to the second and the ids of the offers using the asset.
        val journal = JSONObject(File(context.filesDir, "hyprmx_asset_cache_journal").readText())
        val entry = journal.getJSONObject(AdCacheStore.keyFor(url))
        assertTrue(entry.getBoolean("cacheComplete"))
        assertTrue(entry.getString("lastCacheDate").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ""")))
        assertEquals("ad1", entry.getJSONArray("adsToPreloadIdSet").getString(0))
        assertEquals(2, server.requestCount)

        // Commit ties ad1 to the cached media URL; retrieve then makes the bridge answer the
        // script with a directive built from the cached asset.
        bridge.commitVastOffer(JSONObject().put("mediaAssetURL", url).toString(), "ad1")
        settle()
        bridge.retrieveVastOffer("""{"id":"ad1","vast_tag_url":"http://vast.test/tag"}""")
        settle()
        val answer = cache.js.scripts.single { it.startsWith("HYPRPreloadController.cachedVastOfferWithDirective(") }
        // The answer reads cachedVastOfferWithDirective(first, second); the directive is the text
        // after "}, " with the closing parenthesis removed.
        val directive = JSONObject(answer.substringAfter("}, ").removeSuffix(")"))
        assertEquals("http://vast.test/tag", directive.getString("url"))
        assertEquals(url, directive.getString("mediaAssetURL"))
        assertTrue(directive.getBoolean("cacheComplete"))
        // The length is the 4096 bytes of the downloaded video.
        assertEquals(video.size.toLong(), directive.getLong("length"))

        // Removing the only offer that uses the asset deletes its file and leaves no cached ads.
        bridge.removeVastOffer("ad1")
        settle()
        assertFalse(cachedFile(url).exists())
        assertTrue(runBlocking { cache.store.getCachedAds() }.isEmpty())

        bridge.cacheVastAssetForOffer("ad2", url, false)
        settle()
        // Reset answers true and deletes the file, while findAsset still gives a record for the
        // URL, now with no offers.
        assertTrue(bridge.resetVastCache())
        assertFalse(cachedFile(url).exists())
        assertTrue(runBlocking { cache.store.findAsset(url).adsToPreloadIdSet }.isEmpty())
    }

    @Test
    fun retriesAFailedDownloadThenReportsIt() {
        val url = server.url("/broken.mp4").toString()

        cache.bridge.cacheVastAssetForOffer("ad1", url, false)
        settle()

        // Each of the three attempts gets HTTP 500; the asset counts three failures and only one
        // caching error is reported.
        assertEquals(3, server.requestCount)
        val asset = runBlocking { cache.store.findAsset(url) }
        assertFalse(asset.cacheComplete)
        assertEquals(3, asset.assetCachingFailures)
        assertEquals(listOf(ErrorType.HYPRErrorTypeVastCachingAssetError), cache.errors.types)
    }

    @Test
    fun aVideoLargerThanTheFreeSpaceIsNotKept() {
        // No free or available blocks, so the 4096-byte video cannot be kept.
        ShadowStatFs.registerStats(Environment.getDataDirectory().path, 100_000, 0, 0)
        val url = server.url("/video.mp4").toString()

        cache.bridge.cacheVastAssetForOffer("ad1", url, false)
        settle()

        assertFalse(runBlocking { cache.store.findAsset(url) }.cacheComplete)
        assertTrue(cache.errors.messages.first().startsWith("Failed to cache vast video. Insufficient storage."))
    }

    @Test
    fun aVideoThatDoesNotPlayIsDeletedAndReported() {
        // Without media info the shadow player cannot prepare the file, so the video counts as not
        // playable.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        val url = server.url("/video.mp4").toString()

        cache.bridge.cacheVastAssetForOffer("ad1", url, false)
        settle()

        val asset = runBlocking { cache.store.findAsset(url) }
        assertFalse(asset.cacheComplete)
        assertEquals(1, asset.assetCachingFailures)
        assertFalse(cachedFile(url).exists())
        assertTrue(cache.errors.messages.single().startsWith("Video NOT playable"))
        // An unplayable download counts one failure and is not fetched again: one request in all.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aCorruptJournalClearsTheCacheItDescribes() {
        val url = server.url("/video.mp4").toString()
        // cacheAsset gives a Job, joined so the file exists before the ad record is saved pointing
        // at it.
        runBlocking { cache.store.cacheAsset(url, "ad1").join() }
        runBlocking { cache.store.saveAd("ad1", cache.store.findAd("ad1").apply { mediaAssetURL = url }) }
        assertTrue(cachedFile(url).exists())
        // The ad journal is overwritten with invalid JSON; after closing, a new fixture on the
        // same context reads it in refreshCache, reports a failure to load, and deletes both the
        // ads and the cached file they described.
        File(context.filesDir, "hyprmx_ad_cache_journal").writeText("{ not json")

        cache.store.close()
        val reopened = CacheFixture(context, scope)
        runBlocking { reopened.store.refreshCache() }

        assertTrue(runBlocking { reopened.store.getCachedAds() }.isEmpty())
        assertFalse(cachedFile(url).exists())
        assertEquals(listOf(ErrorType.HYPRErrorTypeFailureToLoad), reopened.errors.types)
    }

    private fun pngBytes(): ByteArray {
        // Encodes a 2×2 bitmap as PNG, so the image endpoint serves real PNG bytes.
        val bitmap = android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)
        return java.io.ByteArrayOutputStream().also {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
    }
}
