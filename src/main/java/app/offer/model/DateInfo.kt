package app.offer.model

import org.json.JSONObject

/**
 * A date the user is asked for.
 */
internal class DateInfo(val requiredInfo: RequiredInfo) : RequiredInfo by requiredInfo {
    internal companion object DateInfoParser {
        /**
         * Title and Name are both required; getString throws JSONException if either is missing.
         */
        fun parse(jsonObject: JSONObject): DateInfo =
            DateInfo(TitledInfo(jsonObject.getString("Title"), jsonObject.getString("Name")))
    }
}
