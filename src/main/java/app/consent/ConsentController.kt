/*
 * Keeps the current consent status natively and mirrors it into a JavaScript engine. Construction
 * registers the controller as a script interface, initialize creates the script-side controller,
 * and each change stores the new status before notifying script asynchronously on the given scope.
 */
package app.consent

import android.webkit.JavascriptInterface
import app.ad.component.JsEngine
import com.hyprmx.android.sdk.consent.ConsentStatus
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Implementation of the [ConsentHandler] interface
 * Maintains the current consent status and uses the
 * [jsEngine] to send it to the JavaScript side when it changes.
 */
internal class ConsentController(
    private val jsEngine: JsEngine,
    givenConsent: ConsentStatus,
    scope: CoroutineScope,
) : ConsentHandler, ConsentHandler.Callbacks, CoroutineScope {

    /**
     * Keeps the given scope's job, so launched evaluations are cancelled along with that scope.
     */
    override val coroutineContext: CoroutineContext = scope.coroutineContext + CoroutineName("ConsentController")
    private var consentStatus = givenConsent

    init {
        jsEngine.addJsInterface(this, "HYPRNativeConsentController")
    }

    /**
     * Create a Javascript Consent Controller object
     */
    override fun initialize() {
        launch {
            jsEngine.evaluateJs(CREATE_CONTROLLER_JS)
        }
    }

    override fun onConsentChanged(consentStatus: ConsentStatus) {
        // Stored before launching, so getConsentStatus returns the new value even before script is
        // told.
        setConsentStatus(consentStatus)
        launch {
            // The consent value is interpolated as an integer, so this only works after initialize
            // has declared HYPRConsentController in the same engine.
            jsEngine.evaluateJs("HYPRConsentController.consentStatusChanged(${consentStatus.consent})")
        }
    }

    override fun currentConsent(): ConsentStatus = consentStatus

    fun setConsentStatus(consentStatus: ConsentStatus) {
        this.consentStatus = consentStatus
    }

    @JavascriptInterface
    fun getConsentStatus(): Int = currentConsent().consent

    companion object {
        private const val CREATE_CONTROLLER_JS = "const HYPRConsentController = new ConsentController();"
    }
}
