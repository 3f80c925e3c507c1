/*
 * Tests a presenter that shows a URL in a closeable web view container, reports showing and hiding
 * to a parent, and uses back presses to step back through the web view's history before hiding.
 * Parent callbacks record into shown, so the test checks both the view state and how often the
 * parent was told.
 */
package app.webview.closeable

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.hyprmx.android.R
import com.hyprmx.android.sdk.webview.CloseableWebViewContract
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shadows.ShadowScriptWebView
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CloseablePresenterTest {
    private val server = MockWebServer().apply { start() }
    private val shown = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The real closeable layout is inflated without a parent and wrapped in the view.
     */
    private val view = CloseableView(LayoutInflater.from(activity).inflate(R.layout.hyprmx_closeable_webview, null) as LinearLayout)
    private val presenter = CloseablePresenter(view, object : CloseableWebViewContract.ParentPresenter {
        override fun onWebViewShown() { shown.add("shown") }
        override fun onWebViewHidden() { shown.add("hidden") }
    })

    @After
    fun stop() = server.shutdown()

    @Test
    fun showsAUrlAndBackGoesBackThenCloses() {
        server.enqueue(MockResponse().setBody("<html><body>page</body></html>"))
        presenter.showUrl(server.url("/first").toString())
        // The engine is drained so the page load reaches the server before the request is taken.
        ShadowScriptWebView.awaitIdle()
        assertEquals("/first", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertEquals(View.VISIBLE, view.container.visibility)
        // History is cleared on show, so back presses cannot return to pages from before this URL.
        assertTrue(shadowOf(view.webView).wasClearHistoryCalled())
        // The user follows two links from the page shown.
        shadowOf(view.webView).pushEntryToHistory(server.url("/second").toString())
        shadowOf(view.webView).pushEntryToHistory(server.url("/third").toString())

        // The first back press is consumed by going back while the container stays visible.
        assertTrue(presenter.handleBackPress())
        assertEquals(View.VISIBLE, view.container.visibility)
        // The next press hides the container and notifies the parent.
        assertTrue(presenter.handleBackPress())
        assertEquals(View.GONE, view.container.visibility)
        // Once hidden, back presses are no longer handled.
        assertFalse(presenter.handleBackPress())
        // The parent hears one shown and one hidden, so the last press sends nothing.
        assertEquals(listOf("shown", "hidden"), shown)
    }

    @Test
    fun onlyWebUrlsAreShown() {
        // A non-web scheme is not shown: the container stays gone and the parent is not notified.
        presenter.showUrl("market://details?id=app")
        assertEquals(View.GONE, view.container.visibility)
        assertTrue(shown.isEmpty())
    }
}
