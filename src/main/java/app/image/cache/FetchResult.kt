/*
 * Holds a fetch outcome: either a parsed value, or a failure with a message, a numeric code and an
 * optional cause, logged when it is built.
 */
package app.image.cache

import com.hyprmx.android.sdk.utility.HyprMXLog

sealed class FetchResult<out T> {
    class ParseSuccess<T>(val value: T) : FetchResult<T>()
    class Failure(
        val message: String,
        val code: Int = 0,
        val cause: Throwable? = null
    ) : FetchResult<Nothing>() {
        init {
            HyprMXLog.d("Failure( code = $code, message = $message )")
        }
    }
}
