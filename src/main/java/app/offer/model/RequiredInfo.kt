/*
 * Models a piece of information the user must supply, each with a title and a name.
 * RequiredInfoParser.parse reads the "Type" key and hands the object to the date, single-select or
 * number parser. parseList applies it to every element of a JSON array.
 */
package app.offer.model

import app.image.cache.FetchResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal interface RequiredInfo {
    val title: String
    val name: String

    /**
     * These names must match the "Type" value exactly, including case, for valueOf to find them.
     */
    private enum class InfoType {
        Date, SingleSelectSet, NaturalNumber
    }

    companion object RequiredInfoParser {
        fun parse(jsonString: String): FetchResult<RequiredInfo> {
            return try {
                val jsonObject = JSONObject(jsonString)
                val type = jsonObject.getString("Type")

                FetchResult.ParseSuccess(
                    when (InfoType.valueOf(type)) {
                        InfoType.Date -> DateInfo.parse(jsonObject)
                        InfoType.SingleSelectSet -> SingleSelectInfo.parse(jsonObject)
                        InfoType.NaturalNumber -> NumberInfo.parse(jsonObject)
                    }
                )
            } catch (e: Exception) {
                // Catching Exception also covers the IllegalArgumentException that valueOf throws
                // for an unknown type.
                FetchResult.Failure("Exception parsing required information.", cause = e)
            }
        }

        fun parseList(jsonString: String?): FetchResult<List<RequiredInfo>> {
            if (jsonString.isNullOrEmpty()) {
                return FetchResult.Failure("No required info to parse.")
            }

            try {
                val jsonArray = JSONArray(jsonString)
                val parsedList = mutableListOf<RequiredInfo>()
                for (i in 0 until jsonArray.length()) {
                    // Each element is turned back into text so the single-item parser can be
                    // reused. The first failing element stops the list, and its message, code and
                    // cause are passed on.
                    when (val parsedResult = parse(jsonArray.get(i).toString())) {
                        is FetchResult.ParseSuccess -> parsedList.add(parsedResult.value)
                        is FetchResult.Failure -> return FetchResult.Failure(
                            parsedResult.message,
                            parsedResult.code,
                            parsedResult.cause
                        )
                    }
                }
                return FetchResult.ParseSuccess(parsedList)
            } catch (e: JSONException) {
                // Only a malformed outer array reaches here, and it is reported with code 1.
                return FetchResult.Failure("Exception parsing required information.", 1, e)
            }
        }
    }
}
