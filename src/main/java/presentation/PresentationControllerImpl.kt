/*
 * Connects the placements to the script-side presentation controller: it registers itself on the
 * JS engine under JS_NAME, and the script calls back through the @JavascriptInterface methods.
 * setPresentationHandler records the placement and asks the script for its ad; the script answers
 * with a show call that builds an ad view module, stores it in SessionHolder and starts the
 * activity, or with showNoAd or adDisplayError. Lifecycle calls reach the placement's listener
 * through withPlacement, and viewing information from the script flows through the trampoline
 * channel to the ad view. When the ad screen goes away, the navigation handler closes that channel
 * and clears the session handles.
 */
package presentation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import app.ad.component.ApplicationModule
import app.ad.component.JsEngine
import app.cache.parameters.DeviceInfoParameterCollector
import app.image.cache.ErrorType
import app.image.cache.FetchResult
import app.initialization.engine.SessionHolder
import app.initialization.engine.ViewControllerModuleWrapper
import app.js.bridge2.PresentationController
import app.offer.model.Offer
import app.offer.model.RequiredInfo
import app.offer.model.UiComponents
import app.offer.model.ViewingInfo
import app.placement.PresentationOptions
import app.powersave.PowerSaveModeListener
import app.tracking.LoadResult
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.RewardedPlacementListener
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject

private const val JS_NAME = "HYPRPresentationListener"

/**
 * Shows the ads of the placements: asks the script for the placement's ad, opens the screen the
 * script asks for and tells the placement's listener what the script reports of the ad.
 */
internal class PresentationControllerImpl(
    private val applicationModule: ApplicationModule,
    private val distributorId: String,
    private val clientErrorController: ClientErrorControllerIf,
    private val context: Context,
    private val jsEngine: JsEngine,
    private val presentationHost: PresentationHost,
    private val platformData: DeviceInfoParameterCollector,
    private val powerSaveModeListener: PowerSaveModeListener,
    private val threadAssert: ThreadAssert,
    scope: CoroutineScope
) : PresentationBridge, PresentationBridge.AdEventsBridge,
    CoroutineScope by scope + CoroutineName("PresentationController") {

    /** The placement whose ad is being shown, from showAd until the script ends the ad. */
    private var placement: PresentationOptions? = null

    /** Where the viewing information of the ad on screen goes. */
    private var trampolineChannel: Channel<LoadResult>? = null

    init {
        // Registered at construction, so the interface exists before start creates the script
        // object that calls it.
        jsEngine.addJsInterface(this, JS_NAME)
    }

    /**
     * What the ad screens tell the presentation: shown, gone, a page to open outside the ad.
     */
    private val navigationHandler = object : NavigationHandler {
        override fun onShow() {
            HyprMXLog.d("Ad screen shown for ${placement?.name}")
        }

        override fun onHide() {
            HyprMXLog.d("Ad screen gone for ${placement?.name}")
            // Ends the ad view's stream of viewing information; later trampoline results find no
            // channel and are dropped.
            trampolineChannel?.close()
            trampolineChannel = null
            SessionHolder.INSTANCE.clearHandles()
        }

        override fun loadUrl(url: String) {
            // FLAG_ACTIVITY_NEW_TASK is needed because this context need not be an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        override fun setClosable(isClosable: Boolean) {
            HyprMXLog.d("Ad screen closable: $isClosable")
        }

        override fun onRequiredInformation(answers: String?) {
            SessionHolder.INSTANCE.clearHandles()
            launch {
                // A null answers becomes the script literal null; anything else is inserted as
                // written, so it must already be a valid script value.
                jsEngine.evaluateJs("HYPRPresentationController.requiredInformationResult(${answers ?: "null"});")
            }
        }
    }

    override fun start() {
        launch {
            // Creates the object that every later evaluateJs call addresses, so it has to run
            // before any ad is shown.
            jsEngine.evaluateJs("var HYPRPresentationController = new PresentationController();")
        }
    }

    override fun setPresentationHandler(options: PresentationOptions) {
        threadAssert.runningOnMainThread()
        // Replaces any placement recorded earlier.
        placement = options
        launch {
            // JSONObject.quote turns the name into a quoted, escaped literal, so main becomes
            // "main".
            jsEngine.evaluateJs("HYPRPresentationController.showAd(${JSONObject.quote(options.name)});")
        }
    }

    /** Runs on the main thread with the placement being shown, if any. */
    private fun withPlacement(block: (PresentationOptions) -> Unit) {
        launch {
            // placement is read when the coroutine runs, not when the script called; if no ad is
            // being shown, the event is only logged.
            placement?.let(block) ?: HyprMXLog.e("Presentation event with no ad being shown")
        }
    }

    @JavascriptInterface
    override fun adStarted(offer_id: String) = withPlacement { it.listener?.onAdStarted(it) }

    @JavascriptInterface
    override fun adFinished(offer_id: String) = withPlacement { adClosed(it, true) }

    @JavascriptInterface
    override fun adCanceled(offer_id: String) = withPlacement { adClosed(it, false) }

    private fun adClosed(options: PresentationOptions, finished: Boolean) {
        // Cleared first, so script calls that arrive after the ad ends take withPlacement's null
        // branch and only log.
        placement = null
        // The placement is marked as having no ad ready, whatever the outcome.
        options.adAvailable = false
        options.listener?.onAdClosed(options, finished)
    }

    /**
     * A non-numeric amount becomes 0, so "10" gives 10 and "ten" gives 0; listeners that are not
     * RewardedPlacementListener get nothing.
     */
    @JavascriptInterface
    override fun adRewarded(offer_id: String, reward_name: String, reward_amount: String) = withPlacement {
        (it.listener as? RewardedPlacementListener)?.onAdRewarded(it, reward_name, reward_amount.toIntOrNull() ?: 0)
    }

    @JavascriptInterface
    override fun onTrampolineReceived(courier_id: String?, endpoint: String?, error: String?, data: String?) {
        launch {
            // Success needs no error text and some data; data must be JSON, and optString gives an
            // empty string for a missing sdk_config or impressions field.
            val result = if (error.isNullOrEmpty() && data != null) {
                val json = JSONObject(data)
                LoadResult.LoadSuccess(
                    ViewingInfo.parse(data),
                    endpoint ?: "",
                    json.optString("sdk_config"),
                    json.optString("impressions")
                )
            } else {
                // The script's error text wins; otherwise the message names the courier_id.
                LoadResult.LoadFailure(error ?: "No viewing information for $courier_id")
            }
            // Dropped when no channel is set; with UNLIMITED capacity the send does not wait for
            // the ad view to read.
            trampolineChannel?.send(result)
        }
    }

    @JavascriptInterface
    override fun onTrampolineError(error: String?) {
        launch { trampolineChannel?.send(LoadResult.LoadFailure(error ?: "Trampoline error")) }
    }

    @JavascriptInterface
    override fun showNoAd(failure_reason: String?) = withPlacement {
        HyprMXLog.e("No ad to show: $failure_reason")
        // NO_FILL is reported before adClosed, so the listener sees the error and then a close
        // that is not finished.
        it.listener?.onAdDisplayError(it, HyprMXErrors.NO_FILL)
        adClosed(it, false)
    }

    /**
     * Shown over the ad on screen; its OK closes the ad.
     */
    @JavascriptInterface
    override fun showRequiredInfo(error_title: String, error_message: String) {
        // Needs no placement: it looks for the ad screen through SessionHolder.viewHandle, and
        // logs when there is none or it is not a ViewControllerModuleWrapper.
        launch {
            (SessionHolder.viewHandle as? ViewControllerModuleWrapper)?.baseViewController
                ?.showErrorDialog(error_title, error_message)
                ?: HyprMXLog.e("No ad screen for the error $error_title")
        }
    }

    @JavascriptInterface
    override fun adDisplayError(ad_unit: String?, error_type: String?) = withPlacement {
        // The error also goes to the client error controller, but unlike showNoAd the ad is not
        // closed here.
        clientErrorController.sendClientError(ErrorType.HYPRErrorExitingAd, "Ad display error $error_type for $ad_unit", 3)
        it.listener?.onAdDisplayError(it, HyprMXErrors.DISPLAY_ERROR)
    }

    @JavascriptInterface
    override fun showWebOffer(offer_id: String, url: String, close_button_delay: Long, offer_type: String) =
        showOffer(offer_id, offer_type, url, close_button_delay)

    /**
     * Only showWebOffer passes the script's offer_type; this call and the next two use fixed
     * types.
     */
    @JavascriptInterface
    override fun showWebtrafficOffer(offer_id: String, url: String, close_button_delay: Long, offer_type: String) =
        showOffer(offer_id, "web_traffic", url, close_button_delay)

    @JavascriptInterface
    override fun showMraidOffer(
        offer_id: String,
        url: String,
        mute_button_visibility: String,
        close_button_delay: Long,
        offer_type: String
    ) = showOffer(offer_id, "mraid", url, close_button_delay)

    /**
     * No URL is given, so the offer JSON gets no catalog_frame_url.
     */
    @JavascriptInterface
    override fun showVastOffer(
        offer_id: String,
        close_button_delay: Long,
        mute_button_visibility: String,
        download_fragment_height: String?
    ) = showOffer(offer_id, "vast", null, close_button_delay)

    /**
     * Builds the ad's screen module and asks Android for the ad activity, which takes it from
     * SessionHolder.
     */
    private fun showOffer(offerId: String, type: String, url: String?, closeButtonDelay: Long) = withPlacement { options ->
        val json = JSONObject()
            .put("id", offerId)
            .put("type", type)
            .put("show_close_button", closeButtonDelay == 0L)
        // Example: closeButtonDelay 0 gives show_close_button true, any other delay false; the URL
        // is added only when given.
        url?.let { json.put("catalog_frame_url", it) }
        // An offer that does not parse ends the show with no listener call and no activity.
        val offer = (Offer.parse(json.toString(), false, clientErrorController) as? FetchResult.ParseSuccess)?.value
            ?: return@withPlacement
        // Made before the script's viewing information can arrive for it.
        val channel = Channel<LoadResult>(Channel.UNLIMITED)
        trampolineChannel = channel
        launch {
            // The timeout goes from seconds to milliseconds, so 30 gives 30000; the module gets
            // the same channel, and viewing information reaches it there.
            SessionHolder.viewHandle = applicationModule.createAdView(
                applicationModule,
                offer,
                navigationHandler,
                options.name,
                offer.offerInitiationTimeoutInSeconds * 1000L,
                platformData.getParameters().toString(),
                channel,
                PresentationController(jsEngine, distributorId, applicationModule.userId, offer.type)
            )
            // Started only after viewHandle is set, since the activity takes its module from
            // SessionHolder.
            startActivity(HyprMXOfferViewerActivity::class.java)
        }
    }

    @JavascriptInterface
    override fun showRequiredInformation(offer_id: String, required_information: String, ui_components: String?) =
        withPlacement {
            // A required information list that fails to parse is reported as a display error for
            // this offer.
            when (val info = RequiredInfo.parseList(required_information)) {
                is FetchResult.ParseSuccess -> {
                    // Stored as stateHandle rather than viewHandle, for the required information
                    // activity to take.
                    SessionHolder.stateHandle = applicationModule.createImageCacheView(
                        navigationHandler,
                        applicationModule.imageCacheManager,
                        platformData,
                        applicationModule.preloadedVastData,
                        UiComponents.parse(ui_components),
                        info.value
                    )
                    startActivity(HyprMXRequiredInformationActivity::class.java)
                }
                is FetchResult.Failure -> adDisplayError(offer_id, info.message)
            }
        }

    private fun startActivity(activity: Class<*>) {
        // NEW_TASK lets this context, which need not be an Activity, start the ad screens.
        context.startActivity(Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
