/*
 * Checks the current thread against the main looper. A failed check is always logged, and once
 * setClientErrorController has run it is also sent as an internal error with severity 4. In both
 * cases the caller carries on.
 */
package com.hyprmx.android.sdk.assert_

import android.os.Looper
import app.image.cache.ErrorType
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * Logs a failed check and, once a client error controller is set, reports it.
 */
class DefaultThreadAssert : ThreadAssert {
    private var clientErrorController: ClientErrorControllerIf? = null

    override fun runningOnMainThread() {
        // A thread without a looper has a null myLooper, so this check fails on it while the
        // background check passes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            fail("Expected the main thread, running on ${Thread.currentThread().name}")
        }
    }

    override fun runningOnBackgroundThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fail("Expected a background thread, running on the main thread")
        }
    }

    override fun shouldNeverBeCalled(message: String?) {
        fail("Should never be called: $message")
    }

    override fun setClientErrorController(clientErrorController: ClientErrorControllerIf) {
        this.clientErrorController = clientErrorController
    }

    private fun fail(message: String) {
        HyprMXLog.e(message)
        clientErrorController?.sendClientError(ErrorType.HYPRErrorTypeSDKInternalError, message, 4)
    }
}
