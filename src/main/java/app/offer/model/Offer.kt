/*
 * Defines the serializable contract shared by ads and turns an ad's JSON into one.
 * OfferParser.parse reads the common fields into a BaseOffer, then chooses by "type": "mraid"
 * wraps it in an MraidOffer, "web_traffic" wraps it in a WebTrafficOffer, and any other type
 * returns the BaseOffer itself. Runtime and JSON exceptions are caught, logged, reported through
 * the client error controller and returned as a FetchResult.Failure.
 */
package app.offer.model

import app.image.cache.ErrorType
import app.image.cache.FetchResult
import app.image.cache.PermissionUtils
import app.initialization.engine.getJsonString
import app.footer.Footer
import app.ui.controls.WebTrafficHeader
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

interface Offer : Serializable {

    val rewardToken: String?
    val id: String
    val type: String
    /**
     * Parse sets this to 8 when the ad omits it. It is also the fallback for the MRAID preload
     * page-ready timeout.
     */
    val offerInitiationTimeoutInSeconds: Int
    val allowedOrientation: Orientation
    val webviewTimeout: Int
    val showCloseButton: Boolean
    val title: String?
    val description: String?
    val cancellationDialog: CancellationDialog?

    companion object OfferParser {

        /** Parses an ad, building an MRAID or web traffic offer where the type calls for one. */
        fun parse(
            jsonString: String,
            debug: Boolean,
            clientErrorController: ClientErrorControllerIf
        ): FetchResult<Offer> {

            return try {
                val jsonObject = JSONObject(jsonString)
                // id and type are read with getString, so an ad missing either one fails to parse.
                val id = jsonObject.getString("id")
                val title = jsonObject.getJsonString("title")
                val description = jsonObject.getJsonString("description")
                val type = jsonObject.getString("type")
                // The catalog frame URL falls back to the embedded player path under the base URL.
                // The debug flag and the error controller are passed through.
                val url = PermissionUtils.getUrlOrDefault(
                    jsonObject,
                    "catalog_frame_url",
                    HyprMXProperties.baseUrl + "/embedded_offers/player",
                    debug,
                    clientErrorController
                )

                val rewardToken =
                    jsonObject.getJsonString("reward_token")
                // optBoolean yields false when the key is absent, so the close button is hidden by
                // default.
                val showCloseButton = jsonObject.optBoolean("show_close_button")
                val offerInitiationTimeoutInSeconds =
                    jsonObject.optInt(
                        "offer_initiation_timeout_in_seconds",
                        8
                    )

                // A missing orientation is passed as an empty string for Orientation.parse to
                // resolve.
                val allowedOrientation =
                    Orientation.parse(jsonObject.optString("allowed_orientation", ""))

                // Defaults to 1200 when the key is absent.
                val webviewTimeout =
                    jsonObject.optInt("webview_timeout", 1200)

                val cancellationDialogFetchResult = CancellationDialog.parse(
                    jsonObject.getJsonString("cancellation_dialog")
                )

                // The safe cast turns a failed or absent cancellation dialog into null instead of
                // failing the ad.
                val cancellationDialog =
                    (cancellationDialogFetchResult as? FetchResult.ParseSuccess<CancellationDialog>)?.value

                val userAgent = jsonObject.getJsonString("user_agent")
                val baseOffer =
                    BaseOffer(
                        id,
                        title,
                        description,
                        type,
                        url,
                        rewardToken,
                        showCloseButton,
                        offerInitiationTimeoutInSeconds,
                        allowedOrientation,
                        webviewTimeout,
                        cancellationDialog,
                        userAgent
                    )

                // Only the exact strings "mraid" and "web_traffic" select a specialised offer, and
                // each one wraps the shared BaseOffer.
                val offer = when (type) {
                    "mraid" -> {
                        // Null is passed as the default, which is why this URL is typed nullable.
                        val preloadPlayerUrl: String? =
                            PermissionUtils.getUrlOrDefault(
                                jsonObject,
                                "preload_player_url",
                                null,
                                debug,
                                clientErrorController
                            )

                        // Falls back to the initiation timeout, for example 8 seconds when neither
                        // key is present.
                        val preloadedMraidPageReadyTimeout = jsonObject.optInt(
                            "preloaded_mraid_page_ready_timeout",
                            offerInitiationTimeoutInSeconds
                        )

                        MraidOffer(
                            baseOffer,
                            preloadedMraidPageReadyTimeout,
                            preloadPlayerUrl
                        )
                    }
                    "web_traffic" -> {
                        val skipProscenium = jsonObject.optBoolean("skip_proscenium")
                        val skipThankYouScreen = jsonObject.optBoolean("skip_thank_you_screen")

                        val webTrafficHeader =
                            WebTrafficHeader.fromJson(jsonObject.optJSONObject("web_traffic_header"))
                        val footer = Footer.parse(jsonObject.optJSONObject("footer"))

                        // A non-empty footer has its text set to the header's title text.
                        if (!footer.isEmpty) {
                            footer.text = webTrafficHeader.titleText
                        }

                        WebTrafficOffer(
                            baseOffer,
                            skipProscenium,
                            skipThankYouScreen,
                            webTrafficHeader,
                            footer
                        )
                    }
                    else -> {
                        baseOffer
                    }
                }

                FetchResult.ParseSuccess(offer)
            } catch (e: RuntimeException) {
                // Runtime failures are logged and reported with code 2. When the exception has no
                // message, toString is used instead.
                HyprMXLog.e("Exception was thrown parsing Ad: ", e)
                clientErrorController.sendClientError(
                    ErrorType.HYPRErrorTypeJSONParsingFailure,
                    e.message ?: e.toString(),
                    2
                )
                FetchResult.Failure("Runtime exception thrown while parsing ad", cause = e)
            } catch (e: JSONException) {
                // JSON failures follow the same path as runtime ones: log, report and Failure.
                HyprMXLog.e("Exception was thrown parsing Ad: ", e)
                clientErrorController.sendClientError(
                    ErrorType.HYPRErrorTypeJSONParsingFailure,
                    e.message!!,
                    2
                )
                FetchResult.Failure("JSON Exception thrown while parsing ad", cause = e)
            }
        }
    }
}
