/*
 * Sends a duration update to the event controller on a random sample of progress callbacks. The
 * sampling rate comes from PermissionUtils.getBrightness(), then the constructor rate, then a
 * fixed 0.2. Every other listener callback does nothing.
 */
package app.tracking

import app.js.bridge2.EventController
import app.image.cache.PermissionUtils
import tracking.ProgressListener
import com.hyprmx.android.sdk.assert_.ThreadAssert
import java.util.Random

class ProgressReporter(
    private val eventController: EventController,
    private val sampleRate: Float,
    private val viewingToken: String,
    private val viewingId: String,
    private val assert: ThreadAssert
) : ProgressListener {
    private val random = Random()

    override fun onStart() {}

    override fun onProgress(progress: Long) {
        // Zero or negative progress returns before the thread check and before any sampling.
        if (progress <= 0) {
            return
        }

        assert.runningOnMainThread()

        val strategy = PermissionUtils

        // A non-negative configured rate wins over the constructor rate; -1 means "use the 20% default"
        val shouldSend = when {
            // Example: if getBrightness() returns 0.3, nextFloat() lies in [0, 1) and is below 0.3
            // about 30% of the time, so roughly three calls in ten send.
            strategy.getBrightness() >= 0 -> {
                random.nextFloat() < strategy.getBrightness()
            }
            // With a sampleRate of 0, nextFloat() is never below it, so nothing is sent.
            sampleRate != -1f -> {
                random.nextFloat() < sampleRate
            }
            else -> {
                random.nextFloat() <= 0.2f
            }
        }

        if (shouldSend) {
            // Progress is sent as its decimal string, so 15 becomes "15".
            eventController.sendDurationUpdate(viewingToken, viewingId, progress.toString())
        }
    }

    override fun onCreativeView() {}

    override fun onImpression() {}

    override fun onViewable() {}

    override fun onNotViewable() {}

    override fun onMidpoint() {}

    override fun onComplete() {}

    override fun onFirstQuartile() {
    }

    override fun onMute() {
    }

    override fun onResume() {
    }

    override fun onThirdQuartile() {
    }

    override fun onSkip() {
    }

    override fun onClose() {
    }

    override fun onEnd() {

    }
}
