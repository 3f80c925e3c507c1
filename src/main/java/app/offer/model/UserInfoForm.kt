package app.offer.model

import app.footer.Footer
import org.json.JSONObject

/**
 * Model of the 'basic' user info form component.
 *
 * @param title The default title string
 * @param title_color The color of the title as a hex string; it is not stored
 * @param titleSize The size of the title
 * @param footer The footer shown on the user info form
 */
class UserInfoForm(
    val title: String,
    titleColor: String,
    val titleSize: Int,
    val footer: Footer,
) {
    companion object {

        /**
         * Default values for the basic user form
         */
        fun defaultForm(): UserInfoForm {
            // The empty title, white color and size 16 match the parse fallbacks, so missing keys
            // equal the default form.
            return UserInfoForm("", "FFFFFF", 16, Footer.getDefault())
        }

        /**
         * Parse json for the basic user form data, falling back to the default form on any error
         *
         * @param json Json for the user_info_form component
         */
        fun parse(json: JSONObject): UserInfoForm {
            return try {
                val title = json.optString("title", "")
                // optString and optInt use the given fallback when the key is absent; optInt also
                // does so for a non-numeric value.
                val titleColor = json.optString("title_color", "FFFFFF")
                val titleSize = json.optInt("title_size", 16)
                // A missing footer passes null to the footer parser.
                val footer = Footer.parse(json.optJSONObject("footer"))
                UserInfoForm(title, titleColor, titleSize, footer)
            } catch (e: Exception) {
                defaultForm()
            }
        }
    }
}
