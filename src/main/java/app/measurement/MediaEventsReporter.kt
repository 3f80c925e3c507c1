/*
 * Turns ProgressListener playback callbacks into calls on the injected mediaEvents object. Start
 * passes the starting volume and position, each playback milestone hands one fixed name string to
 * mediaEvents.a_5.e_3.a once DispatchResult.validateSession has been called on mediaEvents.a_5,
 * and a user interaction passes InteractionType.CLICK. Every reporting method first calls
 * runningOnMainThread on the given ThreadAssert, and catches the exceptions it expects so that a
 * failed report is only logged. Buffering, progress, volume, ready and end callbacks send nothing.
 */
package app.measurement

import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.HyprMXLog
import tracking.ProgressListener
import a.c.a.a.a.d.m.a_2 as InteractionType
import a.c.a.a.a.d.m.b as MediaEvents

/**
 * startVolume and startPosition are read only by onStart and are fixed at construction, so onStart
 * reports the values this reporter was built with, not whatever the player holds when start fires.
 */
internal class MediaEventsReporter(
    private val mediaEvents: MediaEvents,
    private val startVolume: Float,
    private var startPosition: Float,
    private val assert: ThreadAssert
) : ProgressListener {

    override fun onStart() {
        assert.runningOnMainThread()
        try {
            // Both IllegalArgumentException and IllegalStateException from this call are caught,
            // while the milestone methods below catch only IllegalStateException; any other
            // exception reaches the caller.
            mediaEvents.a(startVolume, startPosition)
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error notifying video start with error msg - ${e.localizedMessage}")
        } catch (e: IllegalStateException) {
            HyprMXLog.e("Error notifying video start with error msg - ${e.localizedMessage}")
        }
    }

    override fun onComplete() {
        assert.runningOnMainThread()
        try {
            // If validateSession throws IllegalStateException, the name string below is never
            // passed and the catch only logs, so that milestone is dropped, not retried.
            DispatchResult.validateSession(mediaEvents.a_5)
            mediaEvents.a_5.e_3.a("complete")
        } catch (e: IllegalStateException) {
            HyprMXLog.e("Error notifying video complete with error msg - ${e.localizedMessage}")
        }
    }

    override fun onPause() {
        assert.runningOnMainThread()
        try {
            DispatchResult.validateSession(mediaEvents.a_5)
            mediaEvents.a_5.e_3.a("pause")
        } catch (e: IllegalStateException) {
            HyprMXLog.e("Error notifying video pause with error msg - ${e.localizedMessage}")
        }
    }

    override fun onBufferStart() {}

    override fun onBufferEnd() {}

    override fun onResume() {
        assert.runningOnMainThread()
        try {
            DispatchResult.validateSession(mediaEvents.a_5)
            mediaEvents.a_5.e_3.a("resume")
        } catch (e: IllegalStateException) {
            HyprMXLog.e("Error notifying video resume with error msg - ${e.localizedMessage}")
        }
    }

    override fun onFirstQuartile() {
        assert.runningOnMainThread()
        try {
            DispatchResult.validateSession(mediaEvents.a_5)
            mediaEvents.a_5.e_3.a("firstQuartile")
        } catch (e: IllegalStateException) {
            HyprMXLog.e("Error notifying video firstQuartile with error msg - ${e.localizedMessage}")
        }
    }

    /**
     * The progress value is ignored; only the quartile, midpoint, complete, pause, resume and skip
     * callbacks produce a named report.
     */
    override fun onProgress(progress: Long) {}

    override fun onMidpoint() {
        assert.runningOnMainThread()
        try {
            DispatchResult.validateSession(mediaEvents.a_5)
            mediaEvents.a_5.e_3.a("midpoint")
        } catch (e: IllegalStateException) {
            HyprMXLog.e("Error notifying video midpoint with error msg - ${e.localizedMessage}")
        }
    }

    override fun onSkip() {
        assert.runningOnMainThread()
        try {
            DispatchResult.validateSession(mediaEvents.a_5)
            // The name sent here is "skipped", whereas every other milestone sends a string equal
            // to its callback name without the "on" prefix.
            mediaEvents.a_5.e_3.a("skipped")
        } catch (e: IllegalStateException) {
            HyprMXLog.e("Error notifying video skipped with error msg - ${e.localizedMessage}")
        }
    }

    override fun onVolumeChange() {}

    override fun onVideoReady() {}

    override fun onVideoEnd() {}

    override fun onThirdQuartile() {
        assert.runningOnMainThread()
        try {
            DispatchResult.validateSession(mediaEvents.a_5)
            mediaEvents.a_5.e_3.a("thirdQuartile")
        } catch (e: IllegalStateException) {
            HyprMXLog.e("Error notifying video thirdQuartile with error msg - ${e.localizedMessage}")
        }
    }

    override fun onUserInteraction() {
        assert.runningOnMainThread()
        try {
            // Every interaction is reported as InteractionType.CLICK, whatever the user did;
            // IllegalStateException and IllegalArgumentException from this call are logged and
            // swallowed.
            mediaEvents.a(InteractionType.CLICK)
        } catch (e: IllegalStateException) {
            HyprMXLog.e("Error notifying video adUserInteraction with error msg - ${e.localizedMessage}")
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error notifying video adUserInteraction with error msg - ${e.localizedMessage}")
        }
    }

}
