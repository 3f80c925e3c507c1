package example

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File

/**
 * The library's example: plays an app's part inside Robolectric, the Android host here, and prints
 * what the library gives back. `mvn -q test-compile exec:java -Dexec.args="SCENE ARGS..."`.
 */
fun main(args: Array<String>) {
    // Robolectric instruments the Android jars itself instead of using preinstrumented ones.
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // The arguments reach the test through a system property, joined by NUL, which a command-line
    // argument cannot contain.
    System.setProperty("example.args", args.joinToString("\u0000"))
    // The scenes run as a test so that RobolectricTestRunner sets up the Android host around them.
    val result = JUnitCore().run(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 only when the test passed. Exiting also ends any threads a scene left
    // running.
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // With no arguments the split gives [""], so the else branch runs. A scene missing its
        // arguments throws IndexOutOfBoundsException and is reported as a failure.
        val args = System.getProperty("example.args").orEmpty().split("\u0000")
        when (args[0]) {
            "vast" -> vastScene(File(args[1]).readText())
            "fullboard" -> fullBoardScene(File(args[1]).readText())
            "interstitial" -> interstitialScene(args[1], args[2])
            "movie" -> movieScene(args[1])
            "show" -> showScene(args[1], args[2])
            "sdk" -> sdkScene(File(args[1]).readText())
            "analytics" -> analyticsScene(args[1])
            else -> println("scenes: see README.md")
        }
    }
}

/** A local server for the scenes: serves the files under example/, prints each request, answers [missing] otherwise. */
fun serveExampleFiles(missing: Int) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            println("server: ${request.method} ${request.path}")
            // The path is taken encoded, so percent-escapes are not turned back into characters.
            val file = File("example", request.requestUrl!!.encodedPath)
            // A directory or a missing path gets the status code in missing.
            return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes())) else MockResponse().setResponseCode(missing)
        }
    }
}
