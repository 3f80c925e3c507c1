package com.hyprmx.android.sdk.analytics

import app.image.cache.ErrorType

/**
 * Reports client errors to the server.
 */
interface ClientErrorControllerIf {
    /**
     * severity is a level number. The calls shown pass 3 for a parse failure and 4 for a failed
     * thread check.
     */
    fun sendClientError(hyprMXErrorType: ErrorType, errorMessage: String, severity: Int)

    /**
     * What the core script calls on the error controller.
     */
    interface JsInterface {
        fun sendClientErrorCapture(validationErrorCollection: String, errorType: String, errorMessage: String, severity: Int)
        fun setErrorConfiguration(errorReportingEndpoint: String, errorSeverityLevel: Int)
    }
}
