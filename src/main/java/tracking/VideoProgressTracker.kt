/*
 * Passes video playback events to every registered ProgressListener, most of them at most once per
 * instance. The flags that remember which events were sent are never reset, so one tracker covers
 * one playback. onPlaybackProgress derives the start, quartile and per-second events from position
 * and duration, while the other methods forward one event each. The start, elapsed, viewed,
 * reward, volume and fullscreen calls do nothing.
 */
package tracking

/*
Progress tracker for videos. Tracked events are called once (where possible).
 */
class VideoProgressTracker : ProgressTracker {

    private val trackers: MutableList<ProgressListener> = mutableListOf()
    private val trackedSeconds: MutableSet<Long> = hashSetOf()
    private var began = false
    private var quartile25Reached = false
    private var midpointReached = false
    private var quartile75Reached = false
    private var skipAvailable = false
    private var paused = false
    private var stateChanged = false
    private var closeForwarded = false
    private var closed = false
    private var bufferStarted = false

    /**
     * A listener added later gets no replay of events that were already sent.
     */
    fun addTracker(tracker: ProgressListener) {
        trackers.add(tracker)
    }

    /* --------------- begin tracked events --------------- */

    override fun close() {
        // Guarded by its own flag, separate from onClose, so calling both close and onClose
        // forwards onClose to listeners twice.
        if (!closed) {
            closed = true
            for (tracker in trackers) {
                tracker.onClose()
            }
        }
    }

    override fun onStart() {
    }

    override fun onElapsed(seconds: Long) {
    }

    override fun onPause() {
        if (!paused) {
            paused = true
            for (tracker in trackers) {
                tracker.onPause()
            }
        }
    }

    /**
     * Not guarded by a flag, and it clears paused so the next onPause is forwarded again.
     */
    override fun onResume() {
        paused = false
        for (tracker in trackers) {
            tracker.onResume()
        }
    }

    /**
     * Ignored when duration is zero or negative, even for the start event. For example, duration
     * 10000 ms at position 2600 gives second 2 and progress 0.26, which fires the first quartile;
     * position 2500 exactly does not, because the checks are strictly greater than.
     */
    fun onPlaybackProgress(duration: Long, position: Long) {
        if (duration > 0) {
            // Track all seconds elapsed
            val seconds = (position / 1000)

            // Also track quartile checkpoint events ie started, midpoint, etc
            val progress = position.toFloat() / duration

            // The first progress call with a positive duration counts as the start, even at position
            // 0.
            if (!began) {
                began = true
                for (tracker in trackers) {
                    tracker.onStart()
                }
            }
            // A jump past several checkpoints fires each missed quartile, in order, within this
            // one call.
            if (!quartile25Reached && progress > 0.25f) {
                quartile25Reached = true
                for (tracker in trackers) {
                    tracker.onFirstQuartile()
                }
            }
            if (!midpointReached && progress > 0.5f) {
                midpointReached = true
                for (tracker in trackers) {
                    tracker.onMidpoint()
                }
            }
            if (!quartile75Reached && progress > 0.75f) {
                quartile75Reached = true
                for (tracker in trackers) {
                    tracker.onThirdQuartile()
                }
            }
            // Only the current second is reported, so seeking from second 1 to second 5 skips
            // seconds 2 to 4, and seeking back never repeats a second already reported.
            if (!trackedSeconds.contains(seconds)) {
                trackedSeconds.add(seconds)
                for (tracker in trackers) {
                    tracker.onProgress(seconds)
                }
            }
        }
    }

    override fun onSkip() {
        for (tracker in trackers) {
            tracker.onSkip()
        }
    }

    override fun onSkipAvailable() {
        if (!skipAvailable) {
            skipAvailable = true
            for (tracker in trackers) {
                tracker.onSkipAvailable()
            }
        }
    }

    override fun onMute() {
        for (tracker in trackers) {
            tracker.onMute()
        }
    }

    override fun onEnd() {
        // Shares stateChanged with onInterrupt, so whichever of onComplete or onVideoEnd is sent
        // first blocks the other.
        if (!stateChanged) {
            stateChanged = true
            for (tracker in trackers) {
                tracker.onComplete()
            }
        }
    }

    override fun onClose() {
        if (!closeForwarded) {
            closeForwarded = true
            for (tracker in trackers) {
                tracker.onClose()
            }
        }
    }

    /* --------------- end tracked events --------------- */

    override fun onViewed() {
    }

    override fun onRewardReady() {
    }

    override fun onVolumeChanged(volume: Float) {
    }

    override fun onFullscreen() {
    }

    override fun onBuffer() {
        if (!bufferStarted) {
            bufferStarted = true
            for (tracker in trackers) {
                tracker.onBufferStart()
            }
        }
    }

    override fun onInterrupt() {
        if (!stateChanged) {
            stateChanged = true
            for (tracker in trackers) {
                tracker.onVideoEnd()
            }
        }
    }
}
