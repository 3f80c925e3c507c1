/*
 * Measures how long a page takes to load and then how long it stays on screen, splitting each
 * phase into foreground and background time, and reports both with a stop reason. Load timing
 * starts at construction, and stop ends it and starts on-page timing. onForegroundChanged moves
 * whichever phase is running between its foreground and background recorder. sendEvent builds the
 * payload and hands it to the EventController.
 */
package tracking

import com.hyprmx.android.sdk.utility.HyprMXLog
import app.js.bridge2.EventController
import org.json.JSONObject
import app.video.timer.Recorder
import app.video.timer.TimeRecorder

/**
 * All four recorders must be TimeRecorder instances, because every use casts them, and any other
 * Recorder makes that cast throw ClassCastException.
 */
class PageTimingTracker(
    private val urlToTrack: String,
    private val loadingRecorder: Recorder,
    private val loadingInBackgroundRecorder: Recorder,
    private val onPageRecorder: Recorder,
    private val onPageBackgroundRecorder: Recorder,
    private val eventController: EventController
) : Tracker {

    private var started: Boolean = false
    private var pageTracking: Boolean = false
    /**
     * Shared payload map that buildPayload updates in place; the reason stays loaded until stop
     * overwrites it.
     */
    private var properties: MutableMap<String, Any?> = mutableMapOf(
        "reason" to "loaded"
    )

    /**
     * Load timing starts when the tracker is created for its URL.
     */
    init {
        started = true
        (loadingRecorder as TimeRecorder).resume()
    }

    /**
     * Reads the recorders at call time and converts milliseconds to seconds, so 1500 ms in the
     * foreground becomes 1.5. It rewrites the same map on each call, so a later call reports later
     * times.
     */
    private fun buildPayload(): MutableMap<String, Any?> {
        properties[PAGE_LOAD_TIME_KEY] = mapOf(
            FOREGROUND_KEY to (loadingRecorder as TimeRecorder).elapsedMillis().toDouble() / 1000,
            BACKGROUND_KEY to (loadingInBackgroundRecorder as TimeRecorder).elapsedMillis()
                .toDouble() / 1000
        )

        properties[TIME_ON_PAGE_KEY] = mapOf(
            FOREGROUND_KEY to (onPageRecorder as TimeRecorder).elapsedMillis().toDouble() / 1000,
            BACKGROUND_KEY to (onPageBackgroundRecorder as TimeRecorder).elapsedMillis()
                .toDouble() / 1000
        )

        return properties
    }

    /**
     * Only the first call has an effect. The payload, with its load times, is built before the
     * load recorders pause, and the reason is written into it.
     */
    override fun stop(reason: Tracker.Reason) {
        if (started) {
            started = false
            buildPayload()[REASON_KEY] = reason.value
            (loadingInBackgroundRecorder as TimeRecorder).pause()
            (loadingRecorder as TimeRecorder).pause()
            // Time on page runs from here on.
            pageTracking = true
            (onPageRecorder as TimeRecorder).resume()
        }
    }

    override fun onForegroundChanged(inBackground: Boolean) {
        if (started) {
            switchTimers(inBackground, loadingRecorder, loadingInBackgroundRecorder)
        }
        if (pageTracking) {
            switchTimers(inBackground, onPageRecorder, onPageBackgroundRecorder)
        }
    }

    private fun switchTimers(inBackground: Boolean, foreground: Recorder, background: Recorder) {
        if (inBackground) {
            (foreground as TimeRecorder).pause()
            (background as TimeRecorder).resume()
        } else {
            (foreground as TimeRecorder).resume()
            (background as TimeRecorder).pause()
        }
    }

    override fun sendEvent() {
        HyprMXLog.d(JSONObject(buildPayload()).toString())
        eventController.sendWebTrafficTimeSpent(urlToTrack, JSONObject(buildPayload()))
    }

    companion object {
        private const val PAGE_LOAD_TIME_KEY: String = "page_load_time"
        private const val TIME_ON_PAGE_KEY: String = "time_on_page"
        private const val FOREGROUND_KEY: String = "foreground"
        private const val BACKGROUND_KEY: String = "background"
        private const val REASON_KEY: String = "reason"
    }
}
