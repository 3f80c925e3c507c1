/*
 * Drives a ControlsView header from a WebTrafficHeader model. Construction registers the presenter
 * with the view and applies the close button, background colour and minimum height. reset returns
 * the view to an empty title with the other controls hidden, and showCountDown hides the buttons
 * and spinner before setting the formatted time.
 */
package app.ui.controls

import app.initialization.engine.hexToColor
import com.hyprmx.android.sdk.footer.FooterContract.NavigationPresenter
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.util.UnknownFormatConversionException

internal class WebTrafficHeaderPresenter(
    headerUIModel: WebTrafficHeader,
    webTrafficHeaderView: ControlsView,
    val hasCloseButton: Boolean,
    val navigationPresenter: NavigationPresenter
) : HeaderPresenter {

    val uiModel = headerUIModel
    val view = webTrafficHeaderView

    init {
        webTrafficHeaderView.setPresenter(this)
        with(view) {
            if (hasCloseButton) {
                showCloseButton(uiModel.closeButtonColor.hexToColor())
            }

            setBackgroundColor(uiModel.bgColor.hexToColor())
            setMinHeight(uiModel.minimumHeaderHeight)
        }
    }

    override fun reset() {
        view.run {
            hideCountDown()
            hideFinishButton()
            hideNextButton()
            setTitleText("")
            hidePageCount()
            hideProgressSpinner()
            // The close button is shown again only when enabled, so it is the one control reset
            // can leave visible.
            if (hasCloseButton) showCloseButton(uiModel.closeButtonColor.hexToColor())
        }
    }

    override fun showCountDown(time: String) {
        view.run {
            hideFinishButton()
            hideNextButton()
            hideProgressSpinner()

            // With the default text and time "5", this yields "<font
            // color='#5D5D5D'><b>5</b></font>"; a text that raises
            // UnknownFormatConversionException falls back to the raw time string.
            val countDown = try {
                String.format(uiModel.countDownText, time)
            } catch (e: UnknownFormatConversionException) {
                HyprMXLog.e("UnknownFormatConversionException formatting time.  Using default time format.")
                time
            }

            setCountDown(countDown)
        }
    }
}
