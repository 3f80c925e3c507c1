/*
 * Turns player events into VAST tracking pings. Each callback looks up the URLs the ad lists for
 * that event and fires one HTTP GET per valid URL. Requests run on IO coroutines under a
 * SupervisorJob, and failures are only logged. The URL maps are read from the ad once, when the
 * handler is built.
 */
package app.tracking

import android.webkit.URLUtil
import app.vast.model.HyprVastAd
import tracking.ProgressListener
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class VastTrackingHandler(
    hyprVastAd: HyprVastAd,
    private val networkController: NetworkController,
    private val assert: ThreadAssert
): ProgressListener, CoroutineScope {
    /**
     * A SupervisorJob keeps one failed request from cancelling the other pending requests.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * onProgress matches keys exactly: progress 10 sends the list under key 10, while 11 sends
     * nothing unless 11 is a key.
     */
    val progressUrls = hyprVastAd.getProgressTrackingUrlsBySecond()
    val impressionUrls = hyprVastAd.getImpressionUrls()
    val eventUrls = hyprVastAd.getProgressTrackingUrls()
    val clickTrackingUrls = hyprVastAd.getClickTrackingUrls()
    val viewabilityUrls = hyprVastAd.getViewableImpressionUrls()

    override fun onStart() {
        eventUrls["start"]?.let { sendUrls(it) }
    }

    override fun onProgress(progress: Long) {
        progressUrls[progress]?.let { sendUrls(it) }
    }

    fun sendUrls(urls: List<String>) {
        // Must be called on the main thread. Only the network call moves to Dispatchers.IO,
        // through launch.
        assert.runningOnMainThread()
        urls.forEach {
            // Invalid URLs are skipped without any log line.
            if (URLUtil.isValidUrl(it)) {
                HyprMXLog.d("Sending tracking to $it")
                launch {
                    val response = networkController.getRequest(it)
                    if (response.isResponseCodeSuccessful()) {
                        // no-op
                    } else {
                        HyprMXLog.e("Error sending vast tracking for url $it")
                    }
                }
            }
        }
    }

    override fun onCreativeView() {
        eventUrls["creativeView"]?.let { sendUrls(it) }
    }

    override fun onImpression() {
        // Impression URLs are a plain list with no event key, so the whole list is sent.
        sendUrls(impressionUrls)
    }

    override fun onViewable() {
        viewabilityUrls["Viewable"]?.let { sendUrls(it) }
    }

    override fun onNotViewable() {
        viewabilityUrls["NotViewable"]?.let { sendUrls(it) }
    }

    override fun onMidpoint() {
        eventUrls["midpoint"]?.let { sendUrls(it) }
    }

    override fun onComplete() {
        eventUrls["complete"]?.let { sendUrls(it) }
    }

    override fun onFirstQuartile() {
        eventUrls["firstQuartile"]?.let { sendUrls(it) }
    }

    override fun onMute() {
    }

    override fun onResume() {
    }

    override fun onThirdQuartile() {
        eventUrls["thirdQuartile"]?.let { sendUrls(it) }
    }

    override fun onSkip() {
        eventUrls["skip"]?.let { sendUrls(it) }
    }

    override fun onClose() {
        // Both the close and the closeLinear lists are sent, close first, and each only if the ad
        // has it.
        eventUrls["close"]?.let { sendUrls(it) }
        eventUrls["closeLinear"]?.let { sendUrls(it) }
    }

    override fun onEnd() {
        // onEnd sends the click tracking URLs rather than an event-keyed list.
        sendUrls(clickTrackingUrls)
    }
}
