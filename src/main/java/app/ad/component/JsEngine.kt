package app.ad.component

import java.io.Closeable

/**
 * Runs the core script: objects it can call by name, scripts to evaluate, and listeners told of
 * its lifecycle. close() from Closeable releases it.
 */
interface JsEngine : Closeable {
    fun addJsInterface(obj: Any, name: String)
    suspend fun evaluateJs(script: String, callback: ((String) -> Unit)? = null)
    fun addListener(listener: JsLifecycleListener)
    fun removeListener(listener: JsLifecycleListener)
}
