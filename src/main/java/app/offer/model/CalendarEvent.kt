/*
 * Builds a calendar event from JSON and returns the outcome as a FetchResult instead of throwing.
 * The parser reads each text field. Only when a "recurrence" key exists does it pass that value to
 * RepeatRule's parser, and a failed repeat rule fails the whole event.
 */
package app.offer.model

import app.image.cache.FetchResult
import app.initialization.engine.getJsonString
import org.json.JSONException
import org.json.JSONObject

internal class CalendarEvent(
    id: String?,
    val description: String?,
    val location: String?,
    val summary: String?,
    val start: String?,
    val end: String?,
    status: String?,
    val transparency: String?,
    val repeatRule: RepeatRule?
) {
    companion object CalendarEventParser {
        fun parse(jsonString: String): FetchResult<CalendarEvent> {
            return try {
                val jsonObject = JSONObject(jsonString)

                val id = jsonObject.getJsonString("id")
                val description = jsonObject.getJsonString("description")
                val location = jsonObject.getJsonString("location")
                val summary = jsonObject.getJsonString("summary")
                val start = jsonObject.getJsonString("start")
                val end = jsonObject.getJsonString("end")
                val status = jsonObject.getJsonString("status")
                val transparency = jsonObject.getJsonString("transparency")

                // The presence of the key decides this, not its value. Without "recurrence", the
                // event has no repeat rule.
                val repeatRule = if (jsonObject.has("recurrence")) {
                    val repeatRuleFetchResult =
                        RepeatRule.parse(jsonObject.getJsonString("recurrence"))
                    // A result that is not a Failure is cast to ParseSuccess so the rule can be
                    // unwrapped.
                    if (repeatRuleFetchResult is FetchResult.Failure) {
                        // This return leaves parse itself, so the event is discarded. Only this
                        // fixed message is kept, not the repeat rule's own cause.
                        return FetchResult.Failure("Exception parsing repeat rule.")
                    } else {
                        (repeatRuleFetchResult as FetchResult.ParseSuccess<RepeatRule>).value
                    }

                } else {
                    null
                }

                FetchResult.ParseSuccess<CalendarEvent>(
                    CalendarEvent(
                        id,
                        description,
                        location,
                        summary,
                        start,
                        end,
                        status,
                        transparency,
                        repeatRule
                    )
                )
            } catch (e: JSONException) {
                // Malformed JSON in the event itself ends here, and the exception is kept as the
                // cause.
                FetchResult.Failure("Exception parsing calendar event.", cause = e)
            }
        }
    }
}
