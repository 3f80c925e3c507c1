/*
 * Drives the footer and header presenters against views made by a dynamic proxy that logs each
 * call, as "name(args)", into calls. Navigation taps are logged into the same list, so tests can
 * compare the exact order of view calls and taps. The first logged call is left out of each
 * comparison, and calls is cleared between steps.
 */
package app.footer

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import app.image.cache.FetchResult
import app.image.cache.ImageSource
import app.ui.controls.ControlsView
import app.ui.controls.WebTrafficHeader
import app.ui.controls.WebTrafficHeaderPresenter
import com.hyprmx.android.sdk.footer.FooterContract
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresenterTest {
    /**
     * Shared, in-order log of view calls and navigation taps.
     */
    private val calls = mutableListOf<String>()

    /** A view that records each call as "name(args)". */
    private inline fun <reified T> recordingView(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            calls += "${method.name}(${args?.joinToString { if (it is Bitmap) "bitmap" else "$it" } ?: ""})"
            // Boolean methods answer false, so isContextInvalid reports a valid context and the
            // presenter goes on to set the icon; other methods return null.
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as T

    private val navigation = object : FooterContract.NavigationPresenter {
        override fun didTapBack() { calls += "back" }
        override fun didTapForward() { calls += "forward" }
    }

    @Test
    fun footerPresenterDrivesItsView() {
        val fetched = mutableListOf<String>()
        // Every fetch records its URL and gives a 20×10 bitmap.
        val images = object : ImageSource {
            override suspend fun fetchImage(url: String): FetchResult<Bitmap> {
                fetched += url
                return FetchResult.ParseSuccess(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888))
            }
            override suspend fun preload(url: String) = Unit
            override suspend fun isCached(url: String) = false
        }
        // Of the two images, only u1 is fetched; u2 with width 0 is never requested. "FF0000"
        // becomes Color.RED.
        val footer = Footer.parse(JSONObject(
            """{"text":"Hi","background_color":"FF0000","min_height":40,"images":[
                {"image":{"portrait_url":"u1","width":20,"height":10,"link":"http://l"}},
                {"image":{"portrait_url":"u2","width":0}}]}"""
        ))
        val urls = object : FooterContract.URLPresenter {
            override fun didTapURL(url: String) { calls += "url $url" }
        }
        val presenter = FooterPresenter(urls, navigation, footer, recordingView(), true, images)
        // The image fetch completes on the main looper, so idling is needed before setIcon1 is
        // logged.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("u1"), fetched)
        assertEquals(
            listOf("setVisible(true)", "setMinimumHeight(40)", "enableNavigation(true)", "setText(Hi)",
                "setBackgroundColor(${Color.RED})", "isContextInvalid()", "setIcon1(bitmap, 20, 10, http://l)"),
            calls.drop(1)
        )
        calls.clear()
        presenter.didTapURL("http://a")
        presenter.didTapBack()
        // enableForwardNavigation makes the view visible before enabling the forward control.
        presenter.enableForwardNavigation(true)
        assertEquals(listOf("url http://a", "back", "setVisible(true)", "enableForwardNavigation(true)"), calls)
    }

    @Test
    fun headerPresenterDrivesItsView() {
        // With no JSON, the header defaults are a #5D5D5D close button, a #D9D9D9 background and a
        // minimum height of 55.
        val header = WebTrafficHeader.fromJson(null)
        val presenter = WebTrafficHeaderPresenter(header, recordingView<ControlsView>(), true, navigation)
        assertEquals(
            listOf("showCloseButton(${Color.parseColor("#5D5D5D")})", "setBackgroundColor(${Color.parseColor("#D9D9D9")})", "setMinHeight(55)"),
            calls.drop(1)
        )
        calls.clear()
        // The countdown hides the finish and next buttons and the spinner, then sets the time in
        // bold in the default #5D5D5D color.
        presenter.showCountDown("0:05")
        assertEquals(
            listOf("hideFinishButton()", "hideNextButton()", "hideProgressSpinner()", "setCountDown(<font color='#5D5D5D'><b>0:05</b></font>)"),
            calls
        )

        calls.clear()
        // With countDownText "%q" and false as the third argument, the time is set as plain text,
        // "0:04".
        WebTrafficHeaderPresenter(header.copy(countDownText = "%q"), recordingView<ControlsView>(), false, navigation)
            .showCountDown("0:04")
        assertEquals("setCountDown(0:04)", calls.last())
    }
}
