package app.asset.cache

import android.os.Handler
import android.os.Message

import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.HyprMXLog

import java.lang.ref.WeakReference

/**
 * The no-argument Handler binds to the looper of the thread that creates it. Every public method
 * asserts the main thread, so it is expected to be built there.
 */
class MraidPreloadHandler(private val assert: ThreadAssert) :
    Handler() {

    /**
     * The MraidHandlerListener. This is used to tell the [PreloadedMraidAd] when the
     * pageReady or hold timeout has been reached.
     */
    var listener: WeakReference<MraidHandlerListener>? = null

    /**
     * The message type to to start the page ready timeout.
     */
    private val MSG_WHAT_PAGE_READY = 1

    /**
     * The message type to start the ad display hold timeout for preloaded ads.
     */
    private val MSG_WHAT_HOLD_TIMEOUT = 2

    /**
     * The timestamp when the hold timer was started.
     */
    private var holdTimerStart: Long = 0

    /**
     * The stored length of the hold timer.
     */
    private var holdTimer: Long = 0

    /**
     * The WebView ready timer is started, this will send a client error that the WebView failed
     * to call pageReady within the timeout window and will destroy the preloaded view with error
     * as well.
     *
     * @param timeoutMillis the timeout period.
     */
    fun startPageReadyTimer(timeoutMillis: Int) {
        assert.runningOnMainThread()
        HyprMXLog.d("startPageReadyTimerForPreloadedMraid: $timeoutMillis")
        // Removing any pending message first keeps at most one page-ready timeout queued, so a
        // repeated call restarts the timer instead of adding another.
        cancelPageReadyTimeout()
        sendEmptyMessageDelayed(
            MSG_WHAT_PAGE_READY,
            timeoutMillis.toLong()
        )
    }

    /**
     * Free up resources and cancel the pageReady timeout.
     */
    fun cancelPageReadyTimeout() {
        assert.runningOnMainThread()
        HyprMXLog.d("finishPageReadyTimeoutForPreloadedMraid")
        removeMessages(MSG_WHAT_PAGE_READY)
    }

    /**
     * Starts the hold timer, cancelling a running one.
     *
     * @param timeoutMillis the timeout period.
     */
    fun startHoldTimer(timeoutMillis: Int) {
        assert.runningOnMainThread()
        HyprMXLog.d("startHoldTimerForPreloadedMraid: $timeoutMillis")
        // cancel an existing hold timer...
        assert.runningOnMainThread()
        HyprMXLog.d("finishHoldTimeoutForPreloadedMraid")
        // At most one hold message is ever queued, so a repeated request restarts the hold timer
        // rather than adding a second one.
        removeMessages(MSG_WHAT_HOLD_TIMEOUT)
        sendEmptyMessageDelayed(
            MSG_WHAT_HOLD_TIMEOUT,
            timeoutMillis.toLong()
        )
        holdTimer = timeoutMillis.toLong()
        holdTimerStart = System.currentTimeMillis()
    }

    /**
     * Sets the listener that is notified when a timer runs out.
     */
    fun setMraidHandlerListener(mraidHandlerListener: MraidHandlerListener) {
        listener = WeakReference(mraidHandlerListener)
    }

    /**
     * Returns the time remaining on the current hold timer in seconds.
     *
     * @return the time in seconds that is left of the hold timer.
     */
    fun getRemainingHoldTimerInSeconds(): Long {
        val currentTime = System.currentTimeMillis()
        // Elapsed time since the hold timer started. For example, a 30000 ms hold started 12500 ms
        // ago leaves 17500 ms, which is returned as 17 because integer division truncates. The
        // result goes negative once the hold has passed.
        val currentHold = currentTime - holdTimerStart
        val remainingTime = holdTimer - currentHold
        return (remainingTime / 1000)
    }

    /**
     * Perform the timer action.
     */
    override fun handleMessage(msg: Message) {
        assert.runningOnMainThread()
        HyprMXLog.d("handleMessage " + msg.what)
        // Messages with any other what value are ignored.
        when (msg.what) {
            MSG_WHAT_PAGE_READY -> {
                HyprMXLog.d("MRAID load timeout")
                // The listener is set from PreloadedMraidAd's init, before any of its timers can
                // start.
                listener!!.get()?.onPageReadyTimeout()
            }
            MSG_WHAT_HOLD_TIMEOUT -> {
                HyprMXLog.d("MRAID hold timeout")
                listener!!.get()?.onHoldTimeout()
            }
        }
    }

    /**
     * The listener class for the [MraidPreloadHandler] to notify the
     * [PreloadedMraidAd] when this handler times out.
     */
    interface MraidHandlerListener {
        fun onPageReadyTimeout()
        fun onHoldTimeout()
    }
}
