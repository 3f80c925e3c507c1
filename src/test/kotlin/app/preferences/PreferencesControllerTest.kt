/*
 * Tests two script bridges: one lets the page read and watch the app's default shared preferences,
 * the other gives the page storage whose items persist beyond one page. Controllers are created on
 * a page's engine before the page loads, so their objects are present as globals when the script
 * runs.
 */
package app.preferences

import android.preference.PreferenceManager
import app.pages.Page
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import shadows.ShadowScriptWebView

@RunWith(RobolectricTestRunner::class)
class PreferencesControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val page = Page(context)

    @Suppress("DEPRECATION")
    @Test
    fun aHostPreferenceIsReadAndWatchedFromTheScript() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit().putInt("level", 3).putString("name", "a").commit()
        // The controller is not kept; creating it on the engine is enough for the page to reach
        // it.
        PreferencesController(context, page.engine, MainScope(), DefaultThreadAssert())
        // The controller starts watching on a background thread.
        Thread.sleep(500)
        page.load(
            """var changes = [];
               var watcher = { onValueChanged: function(change) { changes.push(change.key + "=" + change.value) } };
               var read = HYPRSharedDataController.getSharedValue("level") + HYPRSharedDataController.getSharedValue("missing");
               HYPRSharedDataController.monitorSharedValue("watcher", "name");"""
        )
        // Only "name" is watched, so the change of "level" to 4 adds no entry.
        preferences.edit().putString("name", "b").putInt("level", 4).commit()
        ShadowScriptWebView.awaitIdle()
        // A present key reads as {"value":3} and a missing key as {}, joined by +; read ran before
        // the edit, so it still shows 3.
        assertEquals("\"{\\\"value\\\":3}{}\"", page.eval("read"))
        assertEquals("\"name=b\"", page.eval("changes.join('|')"))
    }

    @Test
    fun theScriptsLocalStorageOutlivesItsPage() {
        // Each page gets its own controller, so the value read at the second page comes from
        // storage kept beyond the first page.
        LocalStorageController(context, page.engine)
        page.load("""HYPRLocalStorage.setItem("k", "v"); HYPRLocalStorage.setItem("gone", "x"); HYPRLocalStorage.removeItem("gone");""")
        val next = Page(context)
        LocalStorageController(context, next.engine)
        next.load("var got = HYPRLocalStorage.getItem('k') + ' ' + HYPRLocalStorage.getItem('gone');")
        // The removed item reads as null, which concatenates as "null".
        assertEquals("\"v null\"", next.eval("got"))
    }
}
