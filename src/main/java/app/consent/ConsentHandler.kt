package app.consent

import com.hyprmx.android.sdk.consent.ConsentStatus

/**
 * Interface that describes handling the update of consent status
 * which gets sent through the [app.ad.component.JsEngine]
 */
internal interface ConsentHandler {
    interface Callbacks
    /**
     * Callbacks declares no members; ConsentController implements it alongside this interface.
     */
    fun initialize()
    fun onConsentChanged(consentStatus: ConsentStatus)
    fun currentConsent(): ConsentStatus
}
