/*
 * Builds a PageTimingTracker for a URL with four new TimeRecorder instances, so no time carries
 * over between trackers, and all trackers share one EventController.
 */
package tracking

import app.js.bridge2.EventController
import app.video.timer.TimeRecorder

internal class DefaultTrackerFactory(private val eventController: EventController) :
    TrackerFactory {

    override fun createTracker(urlToTrack: String): Tracker =
        PageTimingTracker(
            urlToTrack,
            TimeRecorder(),
            TimeRecorder(),
            TimeRecorder(),
            TimeRecorder(),
            eventController
        )
}
