/*
 * Builds the web-traffic header as one horizontal row with its children in a fixed order and the
 * title stretched over the spare width. The controller and the header presenter drive it through
 * the ControlsView calls, and each call only shows, hides, fills or enables one child. A click on
 * close runs onClose, and a click on either next or finish runs onNext.
 */
package com.hyprmx.android.sdk.activity

import android.content.Context
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.overlay.CloseButton
import app.ui.controls.ControlsView
import app.ui.controls.HeaderPresenter

/**
 * The web-traffic header: close button, title, page count, countdown, spinner and the next or
 * finish button. Its buttons run the actions it is given.
 */
class WebTrafficHeaderView(
    context: Context,
    onClose: () -> Unit,
    onNext: () -> Unit
) : LinearLayout(context), ControlsView {

    val closeButton = CloseButton(context)
    val titleView = TextView(context)
    val pageCountView = TextView(context)
    val countDownView = TextView(context)
    val spinner = ProgressBar(context)
    val nextButton = Button(context)
    val finishButton = Button(context)
    private var presenter: HeaderPresenter? = null

    init {
        orientation = HORIZONTAL
        // Next and finish share onNext, so the caller can tell them apart only by which button it
        // showed.
        closeButton.setOnClickListener { onClose() }
        nextButton.setOnClickListener { onNext() }
        finishButton.setOnClickListener { onNext() }
        closeButton.visibility = View.GONE
        listOf(closeButton, titleView, pageCountView, countDownView, spinner, nextButton, finishButton).forEach {
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        (titleView.layoutParams as LayoutParams).weight = 1f
        // Only the title starts visible. The close button appears through showCloseButton, and the
        // others through their show or set calls.
        listOf(pageCountView, countDownView, spinner, nextButton, finishButton).forEach { it.visibility = View.GONE }
    }

    override fun setPresenter(presenter: HeaderPresenter) {
        this.presenter = presenter
    }

    override fun hideProgressSpinner() {
        spinner.visibility = View.GONE
    }

    override fun showProgressSpinner(color: Int) = showProgressSpinner()

    override fun showProgressSpinner() {
        spinner.visibility = View.VISIBLE
    }

    override fun setPageCountState(current: Int, total: Int) = setPageCount(current, total)

    override fun setPageCount(current: Int, total: Int) {
        // Current over total, so page 2 of 5 reads 2/5.
        pageCountView.text = "$current/$total"
        pageCountView.visibility = View.VISIBLE
    }

    override fun hidePageCount() {
        pageCountView.visibility = View.GONE
    }

    override fun hideFinishButton() {
        finishButton.visibility = View.GONE
    }

    override fun hideNextButton() {
        nextButton.visibility = View.GONE
    }

    /**
     * Only the text, the text color and the background color reach the button.
     */
    override fun showFinishButton(text: String, textColor: Int, backgroundColor: Int, borderColor: Int, borderWidth: Int) =
        showButton(finishButton, text, textColor, backgroundColor)

    override fun showNextButton(text: String, textColor: Int, backgroundColor: Int, borderColor: Int, borderWidth: Int) =
        showButton(nextButton, text, textColor, backgroundColor)

    private fun showButton(button: Button, text: String, textColor: Int, backgroundColor: Int) {
        // Button text, the countdown and the title are read as HTML, so tags render and a bare
        // angle bracket or ampersand is taken as markup.
        button.text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        button.setTextColor(textColor)
        button.setBackgroundColor(backgroundColor)
        button.visibility = View.VISIBLE
    }

    override fun setCountDown(text: String) {
        countDownView.text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        countDownView.visibility = View.VISIBLE
    }

    override fun hideCountDown() {
        countDownView.visibility = View.GONE
    }

    override fun setTitleText(text: String) {
        titleView.text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
    }

    override fun showCloseButton(color: Int) {
        // The color tints the close icon through a color filter.
        closeButton.setColorFilter(color)
        closeButton.visibility = View.VISIBLE
    }

    /**
     * A disabled button stays visible but does not take clicks.
     */
    override fun disableCloseButton() {
        closeButton.isEnabled = false
    }

    override fun enableCloseButton() {
        closeButton.isEnabled = true
    }

    override fun setMinHeight(height: Int) {
        minimumHeight = height
    }
}
