/*
 * Declares the footer's view calls and the callbacks for taps on it. NavigationPresenter alone is
 * all a screen needs to get back and forward taps, as the web-traffic controller does. Presenter
 * adds calls that enable each direction of navigation and show or hide the footer.
 */
package com.hyprmx.android.sdk.footer

import android.graphics.Bitmap

/**
 * The footer under a web ad: its view, the presenter driving it, and whom the presenter tells of
 * taps.
 */
interface FooterContract {
    interface URLPresenter {
        fun didTapURL(url: String)
    }

    interface NavigationPresenter {
        fun didTapBack()
        fun didTapForward()
    }

    interface Presenter : URLPresenter, NavigationPresenter {
        fun enableBackwardNavigation(enable: Boolean)
        fun enableForwardNavigation(enable: Boolean)
        fun setVisible(visible: Boolean)
    }

    interface View {
        fun setPresenter(presenter: Presenter)
        fun setVisible(visible: Boolean)
        fun setMinimumHeight(height: Int)
        fun enableNavigation(enable: Boolean)
        fun enableBackNavigation(enable: Boolean)
        fun enableForwardNavigation(enable: Boolean)
        fun setText(text: String)
        fun setBackgroundColor(color: Int)
        fun setIcon1(bitmap: Bitmap, width: Int, height: Int, link: String?)
        fun setIcon2(bitmap: Bitmap, width: Int, height: Int, link: String?)
        fun isContextInvalid(): Boolean
    }
}
