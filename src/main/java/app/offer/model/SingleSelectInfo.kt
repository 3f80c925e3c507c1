/*
 * Parses a single-choice question from JSON into its title, name and option list.
 */
package app.offer.model

import org.json.JSONObject

/**
 * One choice the user makes among the given options.
 */
internal class SingleSelectInfo(val requiredInfo: RequiredInfo, val options: List<String>) :
    RequiredInfo by requiredInfo {
    internal companion object SingleSelectInfoParser {
        fun parse(jsonObject: JSONObject): SingleSelectInfo {
            // getJSONArray and getString throw JSONException when Options, Title or Name is
            // missing, so a partial object fails as a whole.
            val optionsArray = jsonObject.getJSONArray("Options")
            // The options keep the array's order, and an empty array gives an empty list.
            return SingleSelectInfo(
                TitledInfo(jsonObject.getString("Title"), jsonObject.getString("Name")),
                List(optionsArray.length()) { optionsArray.getString(it) }
            )
        }
    }
}
