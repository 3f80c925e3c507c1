/*
 * Drives AdPlayerController end to end under Robolectric against a MockWebServer that serves MP4
 * test resources, and records every listener callback as a string in events. play enqueues one
 * response, builds the controller on the server URL, attaches the surface and starts playback,
 * then pumps the main looper through runUntil until the test's condition holds. Tests then check
 * the event sequence and the state of the player, its partial cache and its audio controller. A
 * ShadowAudioTrack listener totals the bytes written to audio tracks. tearDown reads the lateinit
 * controller, so every test must call play first.
 */
package com.elvovia.ad

import android.graphics.SurfaceTexture
import android.media.AudioTrack
import android.os.Looper
import android.view.Surface
import com.elvovia.ad.internal.ErrorInfo
import com.elvovia.ad.internal.movie.BufferedHandler
import com.elvovia.ad.internal.movie.MoviePlayer
import com.elvovia.ad.internal.movie.ReadyHandler
import com.elvovia.ad.internal.movie.partialcache.audio.AudioTrackController
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AdPlayerControllerTest {
    private val server = MockWebServer()
    private val events = mutableListOf<String>()
    /**
     * Total of the bytes handed to any AudioTrack while audioListener is registered; zero means no
     * sound was written.
     */
    private val audioBytes = AtomicInteger()
    private val audioListener = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, bytes: ByteArray, _ ->
        audioBytes.addAndGet(bytes.size)
    }
    private lateinit var controller: AdPlayerController
    /**
     * Starts true, so the false that the throttled test expects can only come from onStarted
     * having run while the cache was still incomplete.
     */
    private var downloadedAtStart = true
    /**
     * One surface per test instance, given to the controller in play and released in tearDown.
     */
    private val surface = Surface(SurfaceTexture(0))

    /**
     * Each callback appends one tagged string, so tests can compare the exact order and count of
     * callbacks; onStarted also snapshots whether the partial cache was complete at that moment.
     */
    private val listener = object : AdPlayerController.EventListener {
        override fun onPrepared(durationMs: Int) { events += "prepared $durationMs" }
        override fun onStarted() {
            events += "started"
            downloadedAtStart = controller.player.partialCache.complete
        }
        override fun onProgress(positionMs: Int) { events += "progress" }
        override fun onPositionUpdated(positionMs: Int) { events += "position $positionMs" }
        override fun onComplete(positionMs: Int) { events += "complete $positionMs" }
        override fun onError(errorInfo: ErrorInfo) { events += "error ${errorInfo.code}" }
    }

    /**
     * Each call returns a fresh Buffer read from /movie, and reading a Buffer consumes it, which
     * is why a test that needs the bytes twice calls this twice; a missing resource fails on the
     * !!.
     */
    private fun video(name: String) = Buffer().write(javaClass.getResourceAsStream("/movie/$name")!!.readBytes())

    /** Plays what the server answers on the main looper, with the clock moving, until done. */
    private fun play(response: MockResponse, soundEnabled: Boolean, done: () -> Boolean) {
        // Registered before the controller exists so no audio written during playback is missed;
        // tearDown removes it.
        ShadowAudioTrack.addAudioDataListener(audioListener)
        server.enqueue(response)
        controller = AdPlayerController(RuntimeEnvironment.getApplication(),
            server.url("/ad.mp4").toString(), soundEnabled, listener)
        controller.setSurface(surface)
        controller.play()
        runUntil(done = done)
    }

    /**
     * Alternates 20 ms of simulated main-looper time with 5 ms of real sleep, so posted
     * main-thread work and the looper clock advance while other threads get real time. It stops
     * silently when done is true or when timeoutMs of wall time has passed, leaving failure to the
     * caller's asserts; with an always-false condition it simply runs for the whole timeout.
     */
    private fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(audioListener)
        controller.release()
        surface.release()
        server.shutdown()
    }

    /**
     * The finishing event must be a completion at 1000 ms or later, and everything before it must
     * match exactly, so a missing, extra or reordered callback fails with the full event list as
     * the message.
     */
    private fun assertPlayedThrough() {
        val finished = events.last()
        assertTrue(events.toString(), finished.startsWith("complete "))
        assertTrue(events.toString(), finished.removePrefix("complete ").toInt() >= 1000)
        // the position is set, the first frame shown, then the nine frames after it play
        assertEquals(listOf("position 0", "prepared 1000", "started") + List(9) { "progress" },
            events.dropLast(1))
        assertEquals(MoviePlayer.PlayerState.COMPLETED, controller.player.state)
    }

    @Test
    fun playsWithSoundWhileDownloadingFromMetadataToCompletion() {
        // 512 bytes every 100 ms: the header and first samples are in well before the rest
        play(MockResponse().setBody(video("sound.mp4")).throttleBody(512, 100, TimeUnit.MILLISECONDS),
            soundEnabled = true) {
            // Stops once any completion event has arrived.
            events.any { it.startsWith("complete") }
        }
        assertPlayedThrough()
        // False means playback started before the throttled download had finished.
        assertEquals(false, downloadedAtStart)
        assertTrue(audioBytes.get() > 0)
    }

    @Test
    fun playsMutedWithoutDecodingSound() {
        play(MockResponse().setBody(video("sound.mp4")), soundEnabled = false) {
            events.any { it.startsWith("complete") }
        }
        assertPlayedThrough()
        // Muted playback leaves the audio controller in PLAYING_DISABLED and writes no bytes to
        // any AudioTrack.
        assertEquals(AudioTrackController.State.PLAYING_DISABLED, controller.player.audioController.state)
        assertEquals(0, audioBytes.get())
    }

    @Test
    fun playsVideoWithoutSoundTrack() {
        play(MockResponse().setBody(video("silent.mp4")), soundEnabled = true) {
            events.any { it.startsWith("complete") }
        }
        assertPlayedThrough()
        // A file with no sound track reports PLAYING_SOUND_TRACK_LESS even though sound was
        // enabled.
        assertEquals(AudioTrackController.State.PLAYING_SOUND_TRACK_LESS,
            controller.player.audioController.state)
        assertEquals(false, controller.player.audioBuffer.hasAudioTrack)
    }

    @Test
    fun downloadFailingMidwayStopsReleasesDecodersAndReportsOnce() {
        // The server drops the connection partway through the body, so only part of the file
        // reaches the cache.
        play(MockResponse().setBody(video("sound.mp4"))
            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY), soundEnabled = true) {
            events.any { it.startsWith("error") }
        }
        // The always-false condition keeps the looper running for another 500 ms, so a late
        // callback or a second error report would be in events before the asserts.
        runUntil(timeoutMs = 500) { false }
        val player = controller.player
        val cache = player.partialCache
        // A byte count from 1 to contentLength minus 1 shows that the download broke midway, not
        // before or after.
        assertTrue(cache.cachedBytes in 1 until cache.contentLength)
        assertEquals(MoviePlayer.PlayerState.ERROR, player.state)
        assertNull(cache.videoDecoder)
        assertNull(cache.audioDecoder)
        assertEquals(AudioTrackController.State.INIT_SOUND_TRACK_LESS, player.audioController.state)
        assertEquals(0, player.getCurrentPosition())
        // Exactly one error follows the initial position event, and no prepared or started event
        // appears.
        assertEquals(listOf("position 0", "error ${ErrorInfo.DOWNLOAD_FAILED}"), events)
    }

    @Test
    fun cacheUpdateAfterErrorIsDropped() {
        // the download breaks off inside the file's header, before any metadata
        val header = video("sound.mp4").readByteArray(2400)
        play(MockResponse().setBody(Buffer().write(header))
            .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY), soundEnabled = true) {
            events.any { it.startsWith("error") }
        }
        val player = controller.player
        val cache = player.partialCache
        // the whole video then turns up in the cache: the late updates are dropped
        cache.file.writeBytes(video("sound.mp4").readByteArray())
        cache.complete = true
        // Calls both handlers directly on the test thread with the now-complete cache, as a late
        // download update would.
        ReadyHandler(player).handle(cache)
        BufferedHandler(player).handle(cache)
        // Gives anything the handlers posted 500 ms of looper time to run before the checks.
        runUntil(timeoutMs = 500) { false }
        assertEquals(MoviePlayer.PlayerState.ERROR, player.state)
        assertNull(cache.videoDecoder)
        // Unlike the midway failure, no position event comes before the error here.
        assertEquals(listOf("error ${ErrorInfo.DOWNLOAD_FAILED}"), events)
    }
}
