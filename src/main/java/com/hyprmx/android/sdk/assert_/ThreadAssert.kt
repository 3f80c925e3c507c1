package com.hyprmx.android.sdk.assert_

import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf

/**
 * Checks made where the code relies on a thread or on a branch never being taken. A failed check
 * is reported; it does not stop the caller.
 */
interface ThreadAssert {
    /**
     * These checks only report. Callers must not rely on them to halt.
     */
    fun runningOnMainThread()
    fun runningOnBackgroundThread()
    fun shouldNeverBeCalled(message: String?)
    fun setClientErrorController(clientErrorController: ClientErrorControllerIf)
}
