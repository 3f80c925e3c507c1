/*
 * Builds one set of real cache objects on a shared context and coroutine scope, as the SDK wires
 * them. An error recorder and a script-engine double are shared by the asset cache store, the
 * MRAID controller and the VAST preload bridge, which also gets a bitmap cache on the same network
 * controller. Tests call the bridge, then inspect the store, the scripts recorded in js and the
 * errors recorded in errors. A second fixture built on the same context reads the same files,
 * which the corrupt-journal test relies on when it reopens the store.
 */
package app.asset.cache

import android.content.Context
import android.os.PowerManager
import app.ad.component.JsEngine
import app.ad.component.JsLifecycleListener
import app.cache.parameters.RequestContextParameterCollector
import app.image.cache.BitmapCache
import app.image.cache.ErrorType
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import com.hyprmx.android.sdk.network.HttpNetworkController
import com.hyprmx.android.sdk.powersavemode.DefaultPowerSaveModeListener
import java.util.Collections
import kotlinx.coroutines.CoroutineScope

/** The cache, MRAID controller and bridge wired as the SDK's controller wires them. */
internal class CacheFixture(context: Context, scope: CoroutineScope) {
    /**
     * One recorder is passed to the store, the MRAID controller and the bridge, so a single list
     * holds the client errors from all three.
     */
    val errors = Errors()
    val js = Scripts()
    private val network = HttpNetworkController(context)
    val store = AdCacheStore(errors, context, scope, DefaultThreadAssert(), network)
    val mraid = MraidController(
        context,
        queryParams = RequestContextParameterCollector("preload"),
        clientErrorController = errors,
        powerSaveModeListener = DefaultPowerSaveModeListener(
            context, context.getSystemService(Context.POWER_SERVICE) as PowerManager, scope
        ),
        assert = DefaultThreadAssert()
    )
    val bridge = VastPreloadBridge(
        js, errors, store, mraid, BitmapCache(context, network), context, coroutineScope = scope
    )

    /** The client errors reported, in order. */
    class Errors : ClientErrorControllerIf {
        // The lists are synchronized because reports can come from the scope's worker threads
        // while the test thread reads them.
        val types: MutableList<ErrorType> = Collections.synchronizedList(mutableListOf())
        val messages: MutableList<String> = Collections.synchronizedList(mutableListOf())
        // Severity is dropped; only the type and the message are kept, each appended to its own
        // list.
        override fun sendClientError(hyprMXErrorType: ErrorType, errorMessage: String, severity: Int) {
            types += hyprMXErrorType
            messages += errorMessage
        }
    }

    /** The script side: the scripts the bridge has the core run, and the objects it registers. */
    class Scripts : JsEngine {
        /**
         * Every script the bridge has evaluated is kept in order; the callback is never called, so
         * nothing is answered back.
         */
        val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * A repeated name replaces the object registered before it.
         */
        val interfaces = mutableMapOf<String, Any>()
        override val hadUncaughtError = false
        /**
         * Shared script loading reports success without running anything.
         */
        override suspend fun loadSharedJs(script: String) = true
        override fun addJsInterface(obj: Any, name: String) {
            interfaces[name] = obj
        }
        override suspend fun evaluateJs(script: String, callback: ((String) -> Unit)?) {
            scripts += script
        }
        override fun addListener(listener: JsLifecycleListener) {}
        override fun removeListener(listener: JsLifecycleListener) {}
        override fun close() {}
    }
}
