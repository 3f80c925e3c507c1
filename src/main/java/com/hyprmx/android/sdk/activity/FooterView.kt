/*
 * A horizontal footer bar that shows what a FooterContract presenter tells it and reports taps
 * back to it. The back and forward buttons, the stretching text and two icons are laid out left to
 * right once, at construction; setIcon1 and setIcon2 later give an icon its bitmap, size and link.
 * Taps that arrive before setPresenter are dropped, since every listener goes through the nullable
 * presenter.
 */
package com.hyprmx.android.sdk.activity

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.hyprmx.android.sdk.footer.FooterContract

/**
 * The footer: back and forward buttons, its text and up to two icons that open their links.
 */
class FooterView(context: Context) : LinearLayout(context), FooterContract.View {
    val backButton = Button(context).apply { text = "<" }
    val forwardButton = Button(context).apply { text = ">" }
    val textView = TextView(context)
    val icon1 = ImageView(context)
    val icon2 = ImageView(context)
    private var presenter: FooterContract.Presenter? = null

    init {
        orientation = HORIZONTAL
        backButton.setOnClickListener { presenter?.didTapBack() }
        forwardButton.setOnClickListener { presenter?.didTapForward() }
        // Adding in this order fixes the left-to-right order; the text's weight of 1 then lets it
        // take whatever width the others leave.
        listOf(backButton, forwardButton, textView, icon1, icon2).forEach {
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        (textView.layoutParams as LayoutParams).weight = 1f
    }

    override fun setPresenter(presenter: FooterContract.Presenter) {
        this.presenter = presenter
    }

    override fun setVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun enableNavigation(enable: Boolean) {
        // GONE rather than INVISIBLE, so the hidden buttons give their width to the text.
        val shown = if (enable) View.VISIBLE else View.GONE
        backButton.visibility = shown
        forwardButton.visibility = shown
    }

    override fun enableBackNavigation(enable: Boolean) {
        backButton.isEnabled = enable
    }

    override fun enableForwardNavigation(enable: Boolean) {
        forwardButton.isEnabled = enable
    }

    override fun setText(text: String) {
        textView.text = text
    }

    override fun setIcon1(bitmap: Bitmap, width: Int, height: Int, link: String?) = setIcon(icon1, bitmap, width, height, link)

    override fun setIcon2(bitmap: Bitmap, width: Int, height: Int, link: String?) = setIcon(icon2, bitmap, width, height, link)

    private fun setIcon(icon: ImageView, bitmap: Bitmap, width: Int, height: Int, link: String?) {
        icon.setImageBitmap(bitmap)
        // Fresh params replace the wrap-content ones, with the width and height taken as pixels.
        icon.layoutParams = LayoutParams(width, height)
        // Without a link, the icon keeps any click listener it had from an earlier call.
        link?.let { url -> icon.setOnClickListener { presenter?.didTapURL(url) } }
    }

    /**
     * A context that is not an Activity never counts as invalid.
     */
    override fun isContextInvalid(): Boolean = (context as? android.app.Activity)?.isFinishing ?: false
}
