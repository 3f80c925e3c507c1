/*
 * Parses a calendar recurrence rule from JSON into a frequency, an interval, an expiry, exception
 * dates and numeric day, week and month lists. parse fails only on null input or a JSONException.
 * Missing lists, or lists with bad entries, become empty arrays through parseShortArray.
 */
package app.offer.model

import app.image.cache.FetchResult
import com.hyprmx.android.sdk.utility.HyprMXLog
import app.initialization.engine.getJsonString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class RepeatRule(
    val frequency: String?,
    val interval: Short,
    val expires: String?,
    exceptionDates: String?,
    val daysInWeek: ShortArray,
    val daysInMonth: ShortArray,
    val daysInYear: ShortArray,
    weeksInMonth: ShortArray,
    val monthsInYear: ShortArray
) {
    companion object RepeatRuleParser {
        fun parse(jsonString: String?): FetchResult<RepeatRule> {
            // Null input fails before any parsing is attempted.
            if (jsonString == null) {
                return FetchResult.Failure("Calendar repeat rule JSON is null")
            }
            return try {
                val jsonObject = JSONObject(jsonString)

                val frequency = jsonObject.getJsonString("frequency")
                // The number is truncated, then narrowed. For example, 2.7 becomes 2, a missing
                // key gives NaN and so 0, and 70000 wraps to 4464 as a Short.
                val interval = jsonObject.optDouble("interval").toInt().toShort()
                val expires = jsonObject.getJsonString("expires")
                val exceptionDates = jsonObject.getJsonString("exceptionDates")
                val daysInWeek = parseShortArray(jsonObject.optJSONArray("daysInWeek"))
                val daysInMonth = parseShortArray(jsonObject.optJSONArray("daysInMonth"))
                val daysInYear = parseShortArray(jsonObject.optJSONArray("daysInYear"))
                val weeksInMonth =
                    parseShortArray(jsonObject.optJSONArray("weeksInMonth"))
                val monthsInYear =
                    parseShortArray(jsonObject.optJSONArray("monthsInYear"))

                FetchResult.ParseSuccess<RepeatRule>(
                    RepeatRule(
                        frequency,
                        interval,
                        expires,
                        exceptionDates,
                        daysInWeek,
                        daysInMonth,
                        daysInYear,
                        weeksInMonth,
                        monthsInYear
                    )
                )
            } catch (e: JSONException) {
                FetchResult.Failure("Exception parsing calendar repeat rule.", cause = e)
            }
        }

        /**
         * Converts a JSON array of numbers to a ShortArray with the same truncation and wrapping
         * as interval. A null array gives an empty one.
         */
        fun parseShortArray(jsonArray: JSONArray?): ShortArray {
            if (jsonArray == null) {
                return shortArrayOf()
            }

            var parsedArray: ShortArray
            try {
                parsedArray = ShortArray(jsonArray.length())
                for (i in 0 until jsonArray.length()) {
                    // One non-numeric element throws and drops the whole array, so [1, "x"] yields
                    // an empty array rather than a partial one.
                    parsedArray[i] = jsonArray.getDouble(i).toInt().toShort()
                }
            } catch (e: JSONException) {
                // The error is logged without its exception, and parse still succeeds.
                HyprMXLog.e("Exception parsing JSON array")
                parsedArray = shortArrayOf()
            }

            return parsedArray
        }
    }
}
