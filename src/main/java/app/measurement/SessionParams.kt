package app.measurement

import org.json.JSONObject

/**
 * What the page asks of its measurement session: whether its script reports the media events, and
 * the custom reference data to pass on.
 */
internal class SessionParams(val isJavaScriptOwner: Boolean, val customReferenceData: String?) {
    companion object {
        /**
         * A missing isJavaScriptOwner means false. A missing or JSON-null customReferenceData
         * gives null, not an empty string.
         */
        fun parse(sessionData: String): SessionParams {
            val json = JSONObject(sessionData)
            return SessionParams(
                json.optBoolean("isJavaScriptOwner", false),
                if (json.isNull("customReferenceData")) null else json.optString("customReferenceData")
            )
        }
    }
}
