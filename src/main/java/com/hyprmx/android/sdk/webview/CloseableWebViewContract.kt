package com.hyprmx.android.sdk.webview

/**
 * The in-ad browser: a WebView in a closeable container, shown over the ad.
 */
interface CloseableWebViewContract {
    interface View {
        fun setPresenter(presenter: Any)
    }

    interface Presenter {
        fun showUrl(url: String)

        /**
         * True when the browser consumed the back press.
         */
        fun handleBackPress(): Boolean
    }

    /**
     * The screen that holds the browser, told when it shows and hides.
     */
    interface ParentPresenter {
        fun onWebViewShown()
        fun onWebViewHidden()
    }
}
