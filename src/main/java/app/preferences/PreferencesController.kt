/*
 * Exposes the app's default shared preferences to JavaScript in the ad engine, under the name
 * HYPRSharedDataController. Scripts read values as JSON through getSharedValue and register a
 * listener object name per key through monitorSharedValue. When a watched key changes, the change
 * callback builds key/value JSON and evaluates that listener's onValueChanged in the engine.
 * release drops the registrations and stops receiving changes.
 */
package app.preferences

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Build
import android.preference.PreferenceManager
import android.webkit.JavascriptInterface
import app.ad.component.JsEngine
import com.hyprmx.android.sdk.assert_.ThreadAssert
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

internal class PreferencesController(
    appContext: Context,
    private val jsEngine: JsEngine,
    scope: CoroutineScope,
    private val threadAssert: ThreadAssert
) :  AssetLoader, OnSharedPreferenceChangeListener, CoroutineScope {
    private val scope =
        scope + CoroutineName("PreferencesController")


    override fun release() {
        listeners.clear()
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }


    internal val preferences: SharedPreferences by lazy {
        // From API N, the default file name is looked up and opened in private mode. Older
        // releases use the default-preferences helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appContext.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(appContext),
                Context.MODE_PRIVATE
            )
        } else {
            PreferenceManager.getDefaultSharedPreferences(appContext)
        }
    }

    /**
     * Maps a preference key to the JavaScript object name that is notified on change. A later
     * registration for the same key replaces the earlier one.
     */
    private val listeners = ConcurrentHashMap<String, String>()

    init {
        jsEngine.addJsInterface(this,"HYPRSharedDataController")

        // Registering here also triggers the lazy preference setup, which is kept off the
        // constructing thread.
        launch(Dispatchers.IO) {
            preferences.registerOnSharedPreferenceChangeListener(this@PreferencesController)
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getSharedValue(key: String): String {
        threadAssert.runningOnBackgroundThread()
        var sharedValue: Any? = null
        // The stored value's type picks the typed getter. A missing key or a string set leaves the
        // value null, and JSONObject.put with null drops the key, giving {}.
        when (preferences.all[key]) {
            is String -> sharedValue = preferences.getString(key, "")
            is Int -> sharedValue = preferences.getInt(key,0)
            is Boolean -> sharedValue = preferences.getBoolean(key, false)
            is Float -> sharedValue = preferences.getFloat(key, 0.0f)
            is Long -> sharedValue = preferences.getLong(key, 0L)
        }
        return JSONObject().apply {
            put("value", sharedValue)
        }.toString()
    }

    @Suppress("unused")
    @JavascriptInterface
    fun monitorSharedValue(listener: String, key: String) {
        listeners[key] = listener
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only keys registered through monitorSharedValue are forwarded. A removed key yields a
        // null value, so the JSON has no value field.
        if (key != null && listeners.containsKey(key) && sharedPreferences != null) {
            val updatedValue = sharedPreferences.all[key]
            val json = JSONObject().run {
                put("key", key)
                put("value", updatedValue)
                toString()
            }
            // For example, with listener foo and key k set to 3, this runs
            // foo.onValueChanged({"key":"k","value":3});
            launch {
                jsEngine.evaluateJs("${listeners[key]}.onValueChanged($json);")
            }
        }
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
