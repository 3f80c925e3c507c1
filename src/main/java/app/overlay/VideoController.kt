/*
 * Builds the translucent rounded bar laid over a playing video, with a logo, a close button and an
 * mm:ss countdown in three horizontal slots: left, center and right. The constructor places the
 * children according to showCloseButton, and setCloseButtonShown later moves them by replacing
 * their layout params. The player updates the time through setCountdown and wires closing through
 * setCloseButtonOnClickListener. The companion supplies params that place the bar at the bottom of
 * its parent.
 */
package app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult.dp
import com.hyprmx.android.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * View used to as an overlay above video content, which contains:
 * - HyprMX logo image (`R.id.hyprmx_video_controller_logo_imageview`)
 * - Video playback countdown in `mm:ss` format (`R.id.hyprmx_video_controller_countdown_view`)
 * - Close video button (`R.id.hyprmx_video_controller_close_button`)
 *
 * View ID: `R.id.hyprmx_video_controller_root_view`
 */
class VideoController(context: Context, showCloseButton: Boolean) : RelativeLayout(context) {
    private val logoView: ImageView
    private val countdownView: TextView
    private val timeFormat = SimpleDateFormat("mm:ss", Locale.US)
    /**
     * The button is created without the oval background. It is added in both layouts, so
     * setCloseButtonShown can show it later without adding any view.
     */
    private val closeButton = CloseButton(context)

    init {
        // Formatting in GMT makes a millisecond count print as elapsed minutes and seconds with no
        // time zone offset; for example, 75000 becomes 01:15.
        timeFormat.timeZone = TimeZone.getTimeZone("GMT")
        id = R.id.hyprmx_video_controller_root_view
        tag = VideoController::class.java.simpleName
        layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )

        background = GradientDrawable().apply {
            cornerRadius = 12f
            setColor(Color.BLACK)
            alpha = 180
        }

        logoView = ImageView(context).apply {
            setImageResource(R.drawable.hyprmx_video_logo)
            id = R.id.hyprmx_video_controller_logo_imageview
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            adjustViewBounds = true
        }

        countdownView = TextView(context).apply {
            id = R.id.hyprmx_video_controller_countdown_view
            text = context.getString(R.string.hyprmx_count_down_default)
            setSingleLine()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.dp(context).toFloat())
        }

        // With the button shown, the button takes the left slot and the logo moves to the center.
        // Otherwise the logo takes the left slot and the invisible button sits in the center.
        if (showCloseButton) {
            addView(closeButton, getLayoutParamsForLeftHorizontal())
            addView(logoView, getLayoutParamsForMiddleHorizontal())
            addView(countdownView, getLayoutParamsForRightHorizontal())
        } else {
            addView(logoView, getLayoutParamsForLeftHorizontal())
            addView(closeButton, getLayoutParamsForMiddleHorizontal())
            addView(countdownView, getLayoutParamsForRightHorizontal())
            closeButton.visibility = View.INVISIBLE
        }
    }

    /**
     * Each call builds a fresh params object, because addRule and setMargins change the object in
     * place; this way no two children share one params instance.
     */
    private fun getLayoutParamsForLeftHorizontal(): ViewGroup.LayoutParams {
        val layoutParamsLeft = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParamsLeft.apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            setMargins(12.dp(context), 8.dp(context), 0, 8.dp(context))
        }

        return layoutParamsLeft
    }

    private fun getLayoutParamsForMiddleHorizontal(): ViewGroup.LayoutParams {
        val layoutParamsMiddle = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParamsMiddle.apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            setMargins(0, 8.dp(context), 0, 8.dp(context))
        }

        return layoutParamsMiddle
    }

    private fun getLayoutParamsForRightHorizontal(): RelativeLayout.LayoutParams {
        val layoutParamsRight = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParamsRight.apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            setMargins(0, 8.dp(context), 12.dp(context), 8.dp(context))
        }

        return layoutParamsRight
    }

    fun setCountdown(milliseconds: Int) {
        // Negative values are ignored and leave the last time on screen. The pattern holds only
        // minutes and seconds, so 3675000 prints as 01:15.
        if (milliseconds >= 0) {
            countdownView.text = timeFormat.format(milliseconds)
        }
    }

    fun setCloseButtonShown(shown: Boolean) {
        if (shown) {
            // Assigning new params makes the view lay out again. In the hide branch the button
            // keeps its earlier params and only turns invisible, while the logo returns to the
            // left slot.
            logoView.layoutParams = getLayoutParamsForMiddleHorizontal()
            countdownView.layoutParams = getLayoutParamsForRightHorizontal()
            closeButton.visibility = View.VISIBLE
            closeButton.layoutParams = getLayoutParamsForLeftHorizontal()
        } else {
            closeButton.visibility = View.INVISIBLE
            logoView.layoutParams = getLayoutParamsForLeftHorizontal()
            countdownView.layoutParams = getLayoutParamsForRightHorizontal()
        }
    }

    fun setCloseButtonOnClickListener(listener: (View) -> Unit) {
        // The lambda is wrapped in a listener object, and each call replaces the button's previous
        // listener.
        closeButton.setOnClickListener(CloseButtonClickListener(listener))
    }

    private class CloseButtonClickListener(private val listener: (View) -> Unit) : OnClickListener {
        override fun onClick(view: View) {
            listener(view)
        }
    }

    companion object LayoutFactory {
        /**
         * Returns params for a bar centered at the bottom of a RelativeLayout. By default the bar
         * spans the full width minus 34.dp side margins. When the screen is wider than both
         * margins plus 270, the bar gets a fixed 270.dp width, no side margins and a 35.dp bottom
         * margin. Example: with each side margin at 100, a screen 480 pixels wide passes the 470
         * check and takes the fixed width.
         */
        fun createBottomLayoutParams(context: Context): LayoutParams {
            var marginLeft = 34.dp(context)
            var marginRight = 34.dp(context)
            var marginBottom = 34.dp(context)
            var width = LayoutParams.MATCH_PARENT

            val displayMetrics = context.resources.displayMetrics
            if (displayMetrics.widthPixels > marginLeft + 270 + marginRight) {
                marginBottom = 35.dp(context)
                width = 270.dp(context)
                marginRight = 0
                marginLeft = 0
            }

            return LayoutParams(
                    width,
                    LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                setMargins(marginLeft, 0, marginRight, marginBottom)
            }
        }
    }
}
