package app.preferences

import android.content.Context
import android.webkit.JavascriptInterface
import app.ad.component.JsEngine

/**
 * Key-value storage of the script that outlives its WebView, exposed as HYPRLocalStorage with
 * the getItem/setItem/removeItem calls of the page's localStorage.
 */
internal class LocalStorageController(context: Context, jsEngine: JsEngine) {
    /**
     * A private preferences file by this name keeps values across WebViews and app restarts.
     */
    private val storage = context.getSharedPreferences("hyprmx_local_storage", Context.MODE_PRIVATE)

    init {
        jsEngine.addJsInterface(this, "HYPRLocalStorage")
    }

    /**
     * Null, as in the page's localStorage, when the key was never set.
     */
    @JavascriptInterface
    fun getItem(key: String): String? = storage.getString(key, null)

    @JavascriptInterface
    fun setItem(key: String, value: String) {
        // apply() writes in the background, but a getItem right after still sees the new value in
        // memory.
        storage.edit().putString(key, value).apply()
    }

    @JavascriptInterface
    fun removeItem(key: String) {
        // Removing a key that was never set does nothing.
        storage.edit().remove(key).apply()
    }
}
