package example

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import com.elvovia.ad.AdPlayerController
import com.elvovia.ad.internal.ErrorInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays the video at URL with sound on, while it downloads, and prints what the player tells its
 * event listener until completion or error. URL is a URL, or a path under example/ (e.g.
 * `/movie.mp4`) served by a local server.
 */
fun movieScene(url: String) {
    // Paths with no file under example/ are answered 404.
    val server = serveExampleFiles(404)
    var done = false
    // The boolean turns sound on.
    val controller = AdPlayerController(RuntimeEnvironment.getApplication(),
        if (url.startsWith("/")) server.url(url).toString() else url, true,
        object : AdPlayerController.EventListener {
            override fun onPrepared(durationMs: Int) = println("prepared: duration $durationMs ms")
            override fun onStarted() = println("started")
            override fun onProgress(positionMs: Int) = println("progress: $positionMs ms")
            override fun onPositionUpdated(positionMs: Int) = println("position: $positionMs ms")
            // Either completion or error ends the loop below. It has no time bound besides these.
            override fun onComplete(positionMs: Int) = println("complete: $positionMs ms").also { done = true }
            override fun onError(errorInfo: ErrorInfo) = println("error: $errorInfo").also { done = true }
        })
    // the app's view hands in its surface
    val surface = Surface(SurfaceTexture(0))
    controller.setSurface(surface)
    controller.play()
    // the main looper runs with its clock moving while the player's threads work
    while (!done) {
        // Each round moves the looper clock by 20 ms, then sleeps 20 ms of real time for the
        // player's threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    // The player is released before the surface it draws into.
    controller.release()
    surface.release()
    server.shutdown()
}
