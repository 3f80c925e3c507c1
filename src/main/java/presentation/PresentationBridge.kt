package presentation

import android.webkit.JavascriptInterface
import app.placement.PresentationOptions

/**
 * Contract between the native presentation layer and the script loaded in the web page.
 */
internal interface PresentationBridge {

    fun start()

    fun setPresentationHandler(options: PresentationOptions)

    /**
     * Methods here are called from page script through the JavaScript interface, so they are not
     * invoked on the main thread and every argument arrives as it was passed from script.
     */
    interface AdEventsBridge {

        /**
         * To be called when offer is displayed
         * @param offer_id Offer id of the displayed offer
         */
        @JavascriptInterface
        fun adStarted(offer_id: String)

        /**
         * To be called when offer is finished during normal playback
         * @param offer_id offer id of the finished offer
         */
        @JavascriptInterface
        fun adFinished(offer_id: String)

        /**
         * To be called when offer has been interrupted by user in a non-normal way (ex: click close)
         * @param offer_id offer id of the canceled offer
         */
        @JavascriptInterface
        fun adCanceled(offer_id: String)

        /**
         * To be called when offer has received reward
         * @param offer_id offer id of rewarded offer
         * @param reward_name title of reward
         * @param reward_amount contents of reward
         */
        @JavascriptInterface
        fun adRewarded(offer_id: String, reward_name: String, reward_amount: String)

        /**
         * Callback is received from JS after it tests a courier endpoint
         * courier_id: id of courier to test
         * endpoint: url of endpoint
         * error: if error during trampoline, message; otherwise empty string
         * data: http response data to return; empty if not response or error thrown
         */
        @JavascriptInterface
        fun onTrampolineReceived(
            courier_id: String?,
            endpoint: String?,
            error: String?,
            data: String?
        )

        /**
         * Callback is received from JS if error occurs on trampoline test.
         */
        @JavascriptInterface
        fun onTrampolineError(error: String?)

        /**
         * To be called if no ad is available to display
         * @param failure_reason failure reason string if available
         */
        @JavascriptInterface
        fun showNoAd(failure_reason: String?)

        /**
         * To be called on user permission errors
         *
         * @param error_title title of error dialog text
         * @param error_message message of error dialog text
         */
        @JavascriptInterface
        fun showRequiredInfo(error_title: String, error_message: String)

        /**
         * To be called on internal ad display errors
         *
         * @param ad_unit ad identifier
         * @param error_type error type
         */
        @JavascriptInterface
        fun adDisplayError(ad_unit: String?, error_type: String?)

        /**
         * Callback is received from JS if scruffy needs to display the web offer screen when
         * playing a campaign
         *
         * offer_id: offer_id
         * url: url to display
         * close_button_delay: delay before close button appears
         * offer_type: type of offer
         *
         */
        @JavascriptInterface
        fun showWebOffer(offer_id: String, url: String, close_button_delay: Long, offer_type: String)

        /**
         * Callback is received from JS if scruffy needs to display the webtraffic offer screen
         * when playing a campaign
         *
         * offer_id: offer_id
         * url: url to display
         * close_button_delay: delay before close button appears
         * offer_type: type of offer
         *
         */
        @JavascriptInterface
        fun showWebtrafficOffer(
            offer_id: String,
            url: String,
            close_button_delay: Long,
            offer_type: String
        )

        /**
         * Callback is received from JS if scruffy needs to display the MRAID offer screen when
         * playing a campaign
         *
         * offer_id: offer_id
         * url: url to display
         * mute_button_visibility: show/hide mute button
         * close_button_delay: delay before close button appears
         * offer_type: type of offer
         *
         */
        @JavascriptInterface
        fun showMraidOffer(
            offer_id: String,
            url: String,
            mute_button_visibility: String,
            close_button_delay: Long,
            offer_type: String
        )

        /**
         * Callback is received from JS if scruffy needs to display the VAST (video) offer, with or
         * without CloseButtonDownloadFragment, screen when playing a campaign
         *
         * offer_id: offer_id
         * close_button_delay: delay before close button displays
         * mute_button_visibility: mute button visibility, yes/no
         * download_fragment_height: height of the close button download section
         *
         */
        @JavascriptInterface
        fun showVastOffer(
            offer_id: String,
            close_button_delay: Long,
            mute_button_visibility: String,
            download_fragment_height: String?
        )

        /**
         * Callback is received from JS if the offer asks the user for information before it plays
         *
         * offer_id: offer_id
         * required_information: JSON array of the questions
         * ui_components: JSON of the form's look, or null for the default
         */
        @JavascriptInterface
        fun showRequiredInformation(offer_id: String, required_information: String, ui_components: String?)
    }
}
