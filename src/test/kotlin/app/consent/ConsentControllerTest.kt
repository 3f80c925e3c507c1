/*
 * Loads a script defining ConsentController into a real page, initializes the native consent
 * controller with declined status, then changes it to given and reads what the script recorded.
 * Declined reads as 2 and given as 1, and "1 1" shows the native getter already returns the new
 * status when the script's callback runs.
 */
package app.consent

import app.pages.Page
import com.hyprmx.android.sdk.consent.ConsentStatus
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import shadows.ShadowScriptWebView

@RunWith(RobolectricTestRunner::class)
class ConsentControllerTest {
    @Test
    fun theScriptSeesTheConsentAndItsChange() {
        val page = Page(RuntimeEnvironment.getApplication())
        val consent = ConsentController(page.engine, ConsentStatus.CONSENT_DECLINED, MainScope())
        page.load(
            """var seen = [];
               function ConsentController() {
                 seen.push("start " + HYPRNativeConsentController.getConsentStatus());
                 this.consentStatusChanged = function(status) {
                   seen.push(status + " " + HYPRNativeConsentController.getConsentStatus());
                 };
               }"""
        )
        consent.initialize()
        // Waits for the page's scripts to finish so that the start entry is recorded before the
        // change.
        ShadowScriptWebView.awaitIdle()
        consent.onConsentChanged(ConsentStatus.CONSENT_GIVEN)
        ShadowScriptWebView.awaitIdle()
        // eval gives its result JSON-encoded, hence the surrounding quotes.
        assertEquals("\"start 2|1 1\"", page.eval("seen.join('|')"))
    }
}
