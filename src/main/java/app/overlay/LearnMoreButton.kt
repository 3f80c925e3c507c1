/*
 * Builds a container that starts invisible and unclickable and holds one white single-line "learn
 * more" label on a rounded, translucent black background. It stays hidden and ignores taps until a
 * caller changes those flags.
 */
package app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.TextView
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult.dp
import com.hyprmx.android.R
import com.hyprmx.android.sdk.assert_.ThreadAssert

class LearnMoreButton(context: Context, val assert: ThreadAssert) :
    RelativeLayout(context) {

    init {
        tag = this::class.java.simpleName
        id = R.id.hyprmx_learn_more_button

        visibility = INVISIBLE
        isClickable = false

        learnMoreButton()
    }

    private fun learnMoreButton() {
        // This check runs from the init block, so the button has to be constructed on the main
        // thread.
        assert.runningOnMainThread()

        val learnMoreTextView = TextView(context)
        learnMoreTextView.text = context.getString(R.string.hyprmx_learn_more)
        learnMoreTextView.setSingleLine()
        learnMoreTextView.setTextColor(Color.WHITE)
        // The text size is set in raw pixel units and takes the 15.dp(context) result unchanged.
        learnMoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.dp(context).toFloat())
        learnMoreTextView.gravity = Gravity.CENTER
        learnMoreTextView.setPadding(
                12.dp(context),
                8.dp(context),
                12.dp(context),
                8.dp(context)
        )

        val drawable = GradientDrawable()
        drawable.cornerRadius = 12f
        drawable.setColor(Color.BLACK)
        drawable.alpha = 180
        learnMoreTextView.background = drawable

        addView(learnMoreTextView)
    }
}
