/*
 * Shows a countdown label until a video reaches its skip offset, then a clickable "skip ad" label.
 * The player drives it by calling updateProgress with the position and the time since the last
 * tick, both in milliseconds. That call updates the label, tells the listener when the offset is
 * reached and when the view will show or go, and sets the visibility. The overridden setVisibility
 * can force the view visible near the offset, and forceVisibility bypasses that.
 */
package app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult.dp
import com.hyprmx.android.R
import com.hyprmx.android.sdk.assert_.ThreadAssert
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Simple view that indicates when an ad will be skippable with the click of a button.
 * Will start with a countdown until the ad is ready to skip, and then indicate that the ad can
 * be skipped.
 *
 * View ID: `R.id.hyprmx_skip_controller`
 */
class SkipController(context: Context, private val skipOffset: Int, private val threadAssert: ThreadAssert) : RelativeLayout(context) {

    private var skipListener: SkipControllerListener? = null
    private var tickDelta: Int = 0
    private var currentPosition: Int = 0
    /**
     * This is set the first time the view is hidden after its visible window, which keeps the hide
     * step from running again. No code here resets it.
     */
    var alreadyHiddenAfterThreeSeconds = false
    var skipOffsetReached = false
    /**
     * This is true when the view was already visible at the moment the offset was first reached,
     * and that stops the later hide step.
     */
    var visibleWhenSkipOffsetReached = false

    private val dateFormat = SimpleDateFormat("ss", Locale.US)
    private val label: TextView

    init {
        tag = SkipController::class.java.simpleName
        id = R.id.hyprmx_skip_controller

        visibility = INVISIBLE
        isClickable = false

        label = createSkipLabel()
        addView(label)
    }

    private fun createSkipLabel(): TextView {
        threadAssert.runningOnMainThread()

        return TextView(context).apply {
            tag = SkipController::class.java.simpleName
            text = context.getString(R.string.hyprmx_skip_in, 30)
            setSingleLine()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.dp(context).toFloat())
            setWidth(80.dp(context))
            gravity = Gravity.CENTER
            setPadding(0, 8.dp(context), 0, 8.dp(context))

            background = GradientDrawable().apply {
                cornerRadius = 12f
                setColor(Color.BLACK)
                alpha = 180
            }
        }
    }

    fun forceVisibility(visibility: Int) {
        super.setVisibility(visibility)
    }

    /**
     * Example with skipOffset 5000: position 3200 leaves 1800 ms, which rounds up and shows as 02.
     * Position 5000 switches to the skip label. Positions 5000 through 7999 fall in the visible
     * window, and position 8001 hides the view once.
     */
    fun updateProgress(currentPosition: Int, deltaMillis: Int) {
        threadAssert.runningOnMainThread()
        this.currentPosition = currentPosition
        this.tickDelta = deltaMillis

        val remainingVideoDuration = skipOffset - currentPosition
        if (remainingVideoDuration > 0) {
            val cumulativeRemaining = (remainingVideoDuration + 999) / 1000 * 1000 // round up to the next full second
            label.text = context.getString(R.string.hyprmx_skip_in_time, dateFormat.format(cumulativeRemaining))
        } else {
            label.text = context.getString(R.string.hyprmx_skip_ad)
            isClickable = true

            if (!skipOffsetReached) {
                skipOffsetReached = true
                // With an offset of 0 the label is in the skip state from the first update, and no
                // reached event is sent.
                if (skipOffset != 0) {
                    skipListener?.didReachSkipOffset()
                }
                if (visibility == View.VISIBLE) {
                    visibleWhenSkipOffsetReached = true
                }
            }
        }

        if (currentPosition - skipOffset in (0..2999)) {
            visibility = View.VISIBLE
            // skipListener is force-unwrapped here and below. A listener must therefore be set
            // before the position reaches the offset, or this line throws.
            skipListener!!.skipControllerWillBecomeVisible()
        }

        // A tick delta from 1 to 999 also triggers the hide, at any position. The setVisibility
        // override only forces the view visible when the delta is at least 1000, so this GONE
        // request goes through.
        if ((currentPosition - skipOffset > 3000 || tickDelta in (1..999))
                && !alreadyHiddenAfterThreeSeconds && !visibleWhenSkipOffsetReached) {
            visibility = View.GONE
            skipListener!!.skipControllerWillBecomeGone()
            alreadyHiddenAfterThreeSeconds = true
        }
    }

    override fun performClick(): Boolean {
        // Clearing the delta stops setVisibility from forcing the view visible until the next
        // updateProgress sets the delta again.
        tickDelta = 0
        return super.performClick()
    }

    override fun setOnClickListener(onClickListener: OnClickListener?) {
        super.setOnClickListener(onClickListener)
        // super enables clicking when a listener is set. Turning it back off keeps the view
        // unclickable until updateProgress reaches the offset.
        isClickable = false
    }

    fun setSkipControllerListener(skipControllerListener: SkipControllerListener) {
        skipListener = skipControllerListener
    }

    override fun setVisibility(visibility: Int) {
        val timeFromSkippable = currentPosition - skipOffset
        // Example: offset 5000, position 4200 and delta 1000 give -800, which is in range, so any
        // requested visibility becomes VISIBLE. With a delta of 500 the request passes through
        // unchanged.
        val isVisible = timeFromSkippable in (-999..2999) && tickDelta >= 1000
        super.setVisibility(if (isVisible) View.VISIBLE else visibility)
    }

    interface SkipControllerListener {
        fun skipControllerWillBecomeVisible()
        fun didReachSkipOffset()
        fun skipControllerWillBecomeGone()
    }
}
