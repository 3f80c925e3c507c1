/*
 * Handles taps on link spans in a TextView. A press selects the span under the finger. A release
 * passes a URLSpan's url to the given handler instead of opening it. Touches on plain text, and
 * all actions other than press and release, fall through to LinkMovementMethod.
 */
package app.image.cache

import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Overrides LinkMovementMethod in order to send URL link clicks to the given handler.
 */
internal class UrlLinkMovementMethod(
    private val urlHandler: LinkClickListener
) : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        return if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Converts the touch point into layout coordinates by removing padding and adding
            // scroll. For example, a tap at y=120 with top padding 20 and scrollY 50 lands at
            // layout y=150.
            var x = event.x.toInt()
            var y = event.y.toInt()
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop
            x += widget.scrollX
            y += widget.scrollY
            val layout: Layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())
            // An empty off..off range returns the clickable spans that cover that character
            // offset.
            val spans = buffer.getSpans(off, off, ClickableSpan::class.java)
            if (spans.isEmpty()) {
                Selection.removeSelection(buffer)
                return super.onTouchEvent(widget, buffer, event)
            }
            if (action == MotionEvent.ACTION_UP) {
                // Only the first span is checked; a non-URL ClickableSpan is consumed on release
                // without calling the handler.
                if (spans[0] is URLSpan) {
                    val clickedSpan = spans[0] as URLSpan
                    urlHandler.onLinkedClicked(clickedSpan.url)
                }
            } else if (action == MotionEvent.ACTION_DOWN) {
                Selection.setSelection(
                    buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0])
                )
            }
            // Returning true consumes the event, so LinkMovementMethod does not also trigger the
            // span's own click.
            true
        } else {
            super.onTouchEvent(widget, buffer, event)
        }
    }
}
