package com.hyprmx.android.sdk.utility

import android.content.Context
import android.util.Log
import org.json.JSONArray

/**
 * The SDK's log. Debug and info lines reach logcat only once all logging is enabled; warnings and
 * errors always do. The latest lines are kept so error reports can carry them.
 */
object HyprMXLog {
    private const val TAG = "AdSdk"
    private const val MAX_KEPT_MESSAGES = 100
    private const val MAX_LINE_LENGTH = 4000

    private val loggedMessages = ArrayDeque<String>()

    @Volatile
    private var allLoggingEnabled = false

    @JvmStatic
    fun setAllLoggingEnabled(context: Context, enable: Boolean) {
        allLoggingEnabled = enable
        i("All logging ${if (enable) "enabled" else "disabled"} for ${context.packageName}")
    }

    @JvmStatic
    fun getLoggedMessages(): JSONArray = synchronized(loggedMessages) { JSONArray(loggedMessages.toList()) }

    @JvmStatic
    fun d(message: String?) {
        keep("D", message)
        if (allLoggingEnabled) Log.d(TAG, message.toString())
    }

    @JvmStatic
    fun i(message: String?) {
        keep("I", message)
        if (allLoggingEnabled) Log.i(TAG, message.toString())
    }

    @JvmStatic
    fun w(message: String?) {
        keep("W", message)
        Log.w(TAG, message.toString())
    }

    @JvmStatic
    fun e(message: String?) {
        keep("E", message)
        Log.e(TAG, message.toString())
    }

    @JvmStatic
    fun e(message: String?, throwable: Throwable) {
        keep("E", "$message $throwable")
        Log.e(TAG, message.toString(), throwable)
    }

    @JvmStatic
    fun e(throwable: Throwable) = e(throwable.message, throwable)

    /**
     * Logcat cuts lines near 4000 characters, so a long message is written in pieces.
     */
    @JvmStatic
    fun longDebugLog(tag: String, message: String) {
        keep("D", "$tag: $message")
        if (!allLoggingEnabled) return
        message.chunked(MAX_LINE_LENGTH).forEach { Log.d(tag, it) }
    }

    private fun keep(level: String, message: String?) = synchronized(loggedMessages) {
        loggedMessages.addLast("$level: $message")
        if (loggedMessages.size > MAX_KEPT_MESSAGES) loggedMessages.removeFirst()
    }
}
