package app.ad.component

import java.io.Closeable

/**
 * Runs the core script: the page it is loaded in, objects it can call by name, scripts to evaluate,
 * and listeners told of its lifecycle. close() from Closeable releases it.
 */
interface JsEngine : Closeable {
    /**
     * Set from the console check in JsWebChromeClient.
     */
    val hadUncaughtError: Boolean
    suspend fun loadSharedJs(script: String): Boolean
    fun addJsInterface(obj: Any, name: String)
    /**
     * The callback gets the evaluation's result as a string; pass null when it isn't needed.
     */
    suspend fun evaluateJs(script: String, callback: ((String) -> Unit)? = null)
    fun addListener(listener: JsLifecycleListener)
    fun removeListener(listener: JsLifecycleListener)
}
