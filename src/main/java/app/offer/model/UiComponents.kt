package app.offer.model

import com.hyprmx.android.sdk.utility.HyprMXLog
import org.json.JSONException
import org.json.JSONObject

/**
 * Container for the native ui components: the no ad component and the user info form
 */
class UiComponents(
    val noAd: NoAd,
    val userInfoForm: UserInfoForm,
) {
    companion object {

        /**
         * Parse the json response for native ui components
         *
         * @param uiComponentsString The json response as a String
         */
        fun parse(uiComponentsString: String?): UiComponents {
            // A null string yields both defaults without attempting to parse anything.
            if (uiComponentsString == null) {
                return UiComponents(NoAd.default(), UserInfoForm.defaultForm())
            }
            return try {
                val json = JSONObject(uiComponentsString)

                // Get the basic user info form component data
                val userInfoForm = if (json.has("user_info_form")) {
                    // getJSONObject throws if the value is not an object, so a malformed form
                    // discards the whole result, including a valid no_ad.
                    val form = json.getJSONObject("user_info_form")
                    UserInfoForm.parse(form)
                } else {
                    UserInfoForm.defaultForm()
                }

                // Get the basic no ad component data
                val noAd = if (json.has("no_ad")) {
                    val noAdJson = json.getJSONObject("no_ad")
                    NoAd.parse(noAdJson)
                } else {
                    NoAd.default()
                }

                // Either component falls back to its own default when its key is absent.
                UiComponents(noAd, userInfoForm)
            } catch (e: JSONException) {
                HyprMXLog.e("Exception parsing UI Components")
                // Any JSONException replaces both components with defaults, even if one of them
                // parsed.
                UiComponents(NoAd.default(), UserInfoForm.defaultForm())
            }
        }
    }
}
