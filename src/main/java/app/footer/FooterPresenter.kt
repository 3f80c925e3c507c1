/*
 * Drives a footer view from a Footer model. Construction registers with the view, sets visibility,
 * height, navigation, text and background color, then launches one coroutine per sized icon to
 * fetch its image and pass the bitmap to the view. Taps are forwarded to the optional URL and
 * navigation presenters, so a null presenter makes them no-ops. Navigation toggles go straight to
 * the view.
 */
package app.footer

import android.graphics.Bitmap
import app.image.cache.FetchResult
import app.image.cache.ImageSource
import app.initialization.engine.hexToColor
import com.hyprmx.android.sdk.footer.FooterContract
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FooterPresenter(private val urlPresenter: FooterContract.URLPresenter?,
                      private val navigationPresenter: FooterContract.NavigationPresenter?,
                      footerUIModel: Footer,
                      private val view: FooterContract.View,
                      navigationEnabled: Boolean,
                      private val imageCacheManager: ImageSource)
    : FooterContract.Presenter, CoroutineScope {

    /**
     * Parent job for the icon-loading coroutines, which run on the main dispatcher.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    init {
        view.setPresenter(this)
        // The footer is visible for a non-empty model with non-blank text, or whenever icon1
        // exists. For example, text "  " with no icons stays hidden.
        view.setVisible(
            (!footerUIModel.isEmpty && footerUIModel.text?.trim()?.isNotEmpty() == true) ||
            footerUIModel.icon1 != null)
        view.setMinimumHeight(footerUIModel.minHeight)
        view.enableNavigation(navigationEnabled)

            // Blank text is not passed to the view, so it keeps whatever it showed before.
            footerUIModel.text?.let {
                if (it.trim().isNotEmpty()) {
                    view.setText(it)
                }
            }
            footerUIModel.backgroundColor?.let {
                view.setBackgroundColor(it.hexToColor())
            }

        footerUIModel.icon1?.let {
            // Icons with zero or negative width or height are never fetched; a width of 0 skips
            // the load entirely.
            if(it.width > 0 && it.height > 0) {
                launch {
                    val result = imageCacheManager.fetchImage(it.portraitUrl)
                    // The view may have become unusable while the fetch was suspended, so nothing
                    // is set on it then.
                    if (view.isContextInvalid()) return@launch
                    // Any other fetch result only logs an error, and the icon slot stays unset.
                    if (result is FetchResult.ParseSuccess<*>) {
                        view.setIcon1(result.value as Bitmap, it.width, it.height, it.link)
                    } else {
                        HyprMXLog.e("Unable to load footer icon1.")
                    }
                }
            }
        }

        footerUIModel.icon2?.let {
            // Loads independently of icon1, so the two icons may appear in either order.
            if(it.width > 0 && it.height > 0) {
                launch {
                    val result = imageCacheManager.fetchImage(it.portraitUrl)
                    if (view.isContextInvalid()) return@launch
                            if (result is FetchResult.ParseSuccess<*>) {
                                view.setIcon2(result.value as Bitmap, it.width, it.height, it.link)
                            } else {
                                HyprMXLog.e("Unable to load footer icon2.")
                            }
                }
            }
        }
    }

    override fun didTapBack() {
        navigationPresenter?.didTapBack()
    }

    override fun didTapForward() {
        navigationPresenter?.didTapForward()
    }

    override fun didTapURL(url: String) {
        urlPresenter?.didTapURL(url)
    }

    override fun enableBackwardNavigation(enable: Boolean) {
        // Enabling either direction forces the footer visible. Disabling never hides it.
        if(enable)
            view.setVisible(true)

        view.enableBackNavigation(enable)
    }

    override fun enableForwardNavigation(enable: Boolean) {
        if(enable)
            view.setVisible(true)

        view.enableForwardNavigation(enable)
    }

    override fun setVisible(visible: Boolean) {
        view.setVisible(visible)
    }
}
