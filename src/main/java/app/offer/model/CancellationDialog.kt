/*
 * Parses the three texts of a cancellation dialog from JSON and reports success or failure through
 * FetchResult. It is Serializable so that offers, which are Serializable too, can hold it.
 */
package app.offer.model

import app.image.cache.FetchResult
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/** Message, exit and continue texts of a cancellation dialog */
class CancellationDialog(
    val messageText: String,
    val exitText: String,
    val continueText: String
) : Serializable {

    companion object CancellationDialogParser {
        fun parse(jsonString: String?): FetchResult<CancellationDialog> {
            // Null or empty input fails early, before the JSON parser is used.
            if (jsonString.isNullOrEmpty()) {
                return FetchResult.Failure("String is null or empty")
            }

            return try {
                val jsonObject = JSONObject(jsonString)
                // All three keys are required. If any one is missing, getString throws
                // JSONException and the whole dialog fails.
                val messageText = jsonObject.getString("message")
                val exitText = jsonObject.getString("exit")
                val continueText = jsonObject.getString("continue")
                FetchResult.ParseSuccess(
                    CancellationDialog(
                        messageText,
                        exitText,
                        continueText
                    )
                )
            } catch (e: JSONException) {
                FetchResult.Failure("Exception parsing cancellation dialog", cause = e)
            }
        }
    }
}
