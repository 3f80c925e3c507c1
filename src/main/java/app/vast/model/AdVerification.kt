/*
 * Turns a JSON array of verification entries into AdVerification objects, each holding a vendor,
 * its script resources, its tracking events and an optional parameter string; HyprVastAd feeds the
 * ad's AdVerifications array here and later filters the results.
 */
package app.vast.model

import app.initialization.engine.getJsonString
import org.json.JSONArray
import org.json.JSONException

class AdVerification(
    val vendor: String,
    val javascriptResources: List<JavaScriptResource>,
    val trackings: List<Tracking>,
    val verificationParameters: String?
) {
    class AdVerificationParser {
        @Throws(JSONException::class)
        fun parseList(adVerificationJSONArray: JSONArray?): List<AdVerification> {
            val list = ArrayList<AdVerification>()

            // A null array yields an empty list; an element that is not a JSON object makes
            // getJSONObject throw JSONException.
            adVerificationJSONArray?.let {
                for (i in 0 until it.length()) {
                    val adJSONObject = adVerificationJSONArray.getJSONObject(i)
                    val vendor = adJSONObject.optString("vendor")
                    val javaScriptResources =
                        JavaScriptResource.parser.parseList(adJSONObject.optJSONArray("JavaScriptResources"))
                    val trackings =
                        Tracking.parser.parseList(adJSONObject.optJSONArray("Trackings"))
                    // Stays null when VerificationParameters is absent or is not a JSON object.
                    val verificationParameters =
                        adJSONObject.optJSONObject("VerificationParameters")?.let { parameters ->
                            parameters.getJsonString("value")
                        }
                    list.add(AdVerification(vendor, javaScriptResources, trackings, verificationParameters))
                }
            }

            return list
        }
    }

    companion object {
        val parser = AdVerificationParser()
    }
}
