package com.hyprmx.android.sdk.analytics

/**
 * How an ad was closed; value is what the core script is told.
 */
enum class AdClosedAction(val value: String) {
    /**
     * Also sent when a web-traffic visit fails to parse.
     */
    UNKNOWN("unknown"),
    NATIVE_CLOSE_BUTTON("native_close_button"),
    ERROR_DIALOG_OK("error_dialog_ok")
}
