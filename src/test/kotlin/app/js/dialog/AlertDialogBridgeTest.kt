/*
 * Drives a dialog bridge that shows a page-supplied dialog with named buttons and runs the clicked
 * button's script in the page. The page defines a chosen array, the bridge's presenter evaluates
 * scripts in the page's web view, and the test waits for the script engine after clicks before
 * reading chosen.
 */
package app.js.dialog

import android.app.Activity
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.view.View
import app.image.cache.AlertDialogPresenter as NoNetworkDialogPresenter
import app.offer.model.AlertDialog
import app.pages.Page
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import shadows.ShadowScriptWebView

@RunWith(RobolectricTestRunner::class)
class AlertDialogBridgeTest {
    @Test
    fun thePageDialogShowsItsButtonsAndRunsTheChosenScript() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val page = Page(activity)
        page.load("var chosen = [];")
        val view = AlertDialogView()
        // Button scripts go to evaluateJavascript with no result callback.
        val bridge = AlertDialogBridge(view, WebViewPresenter { page.engine.webview.evaluateJavascript(it, null) }, NoNetworkDialogPresenter())

        bridge.showDialog(activity, AlertDialog.parse(
            """{"title": "Leave?", "message": "Sure?", "buttons": [{"name": "Yes", "script": "chosen.push('yes')"}, {"name": "No", "script": ""}]}"""))
        val first = view.dialog!!
        assertEquals("Yes", first.getButton(BUTTON_POSITIVE).text)
        assertEquals("No", first.getButton(BUTTON_NEGATIVE).text)
        first.getButton(BUTTON_POSITIVE).performClick()
        // The "No" button's script is empty, and chosen gets no entry for it.
        first.getButton(BUTTON_NEGATIVE).performClick()
        ShadowScriptWebView.awaitIdle()

        bridge.showDialog(activity, AlertDialog.parse(
            """{"message": "Again?", "buttons": [{"name": "Ok", "script": "chosen.push('ok')"}]}"""))
        val second = view.dialog!!
        // With a single button, the negative button is hidden.
        assertEquals(View.GONE, second.getButton(BUTTON_NEGATIVE).visibility)
        second.getButton(BUTTON_POSITIVE).performClick()
        // "Yes" is not a button of the dialog now shown, and chosen gains no second "yes", so this
        // dispatch runs nothing.
        bridge.dispatchButtonAction("Yes")
        ShadowScriptWebView.awaitIdle()
        // The order shows the first dialog's Yes ran before the second dialog's Ok.
        assertEquals("\"yes,ok\"", page.eval("chosen.join()"))
    }
}
