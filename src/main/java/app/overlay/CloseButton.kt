/*
 * Builds the image button that closes a video or web view window: one fixed view id, the close
 * drawable centered inside equal padding on every side, and, only when asked, a translucent dark
 * gray oval behind it.
 */
package app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult.dp
import com.hyprmx.android.R

/**
 * Button used to close the video view or the web view window.

 * View ID: `R.id.hyprmx_video_controller_close_button`
 */
class CloseButton(context: Context, showBackground: Boolean = false)
    : AppCompatImageView(context) {

    init {
        id = R.id.hyprmx_video_controller_close_button
        tag = this::class.java.simpleName
        setPadding(
                8.dp(context),
                8.dp(context),
                8.dp(context),
                8.dp(context)
        )
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        adjustViewBounds = true

        setImageResource(R.drawable.hyprmx_close_button)

        // Without this flag the button keeps the background it was created with. The oval's alpha
        // of 180 out of 255 lets the content behind it show through.
        if (showBackground) {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.DKGRAY)
                alpha = 180
            }
        }
    }
}
