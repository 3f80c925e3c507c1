/*
 * Describes a numeric answer the user must give, with a hint, allowed bounds and an error message.
 * Title and name are delegated to a wrapped TitledInfo that is built during parsing.
 */
package app.offer.model

import org.json.JSONObject

internal class NumberInfo(
    val requiredInfo: RequiredInfo,
    val hint: String,
    val min: Int,
    val max: Int,
    val invalidAnswerMessage: String
) :
    RequiredInfo {
    override val title: String
        get() = requiredInfo.title
    override val name: String
        get() = requiredInfo.name

    internal companion object NumberInfoParser {
        fun parse(jsonObject: JSONObject): NumberInfo {
            // "Title" and "Name" are required and throw JSONException if absent. Hint, min and max
            // default to "-", 0 and 199.
            val title = jsonObject.getString("Title")
            val name = jsonObject.getString("Name")
            val hint = jsonObject.optString("hint", "-")
            val min = jsonObject.optInt("min", 0)
            val max = jsonObject.optInt("max", 199)
            // The default text uses the parsed bounds: min 1 and max 10 give "Please enter a
            // number between 1 and 10."
            val invalidAnswerMessage = jsonObject.optString(
                "invalid_answer_message",
                "Please enter a number between $min and $max."
            )

            return NumberInfo(
                TitledInfo(title, name),
                hint,
                min,
                max,
                invalidAnswerMessage
            )

        }
    }
}
