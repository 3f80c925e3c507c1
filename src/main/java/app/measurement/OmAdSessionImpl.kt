/*
 * Builds an HTML ad session for a WebView from the serialized sessionData and the given Partner,
 * then stores the resulting AdSession. startSession creates and stores the session and then
 * registers this object with DispatchResult. Obstruction, stop and detach requests pass this
 * object to DispatchResult without checking adSession.
 */
package app.measurement

import android.view.View
import android.webkit.WebView
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult
import com.hyprmx.android.sdk.utility.HyprMXLog
import tracking.ProgressListener
import a.c.a.a.a.d.b as AdSession
import a.c.a.a.a.d.c as AdSessionConfiguration
import a.c.a.a.a.d.d as AdSessionContext
import a.c.a.a.a.d.e as ContextType
import a.c.a.a.a.d.g as FriendlyObstructionPurpose
import a.c.a.a.a.d.i as Owner
import a.c.a.a.a.d.j as Partner

internal class OmAdSessionImpl(
    private val omPartner: Partner,
    private val sessionData: String
) : OmAdSession {

    private var adSession: AdSession? = null

    override fun startSession(adView: View) {
        val vastParams = SessionParams.parse(sessionData)
        // isJavaScriptOwner from the parsed params picks JAVASCRIPT or NONE as the media events
        // owner, whereas the impression owner below is always JAVASCRIPT.
        val mediaEventsOwner = if (vastParams.isJavaScriptOwner) Owner.JAVASCRIPT else Owner.NONE
        // The cast runs outside the try, so a View that is not a WebView throws ClassCastException
        // to the caller instead of being logged.
        val webView = adView as WebView
        val customReferenceData = vastParams.customReferenceData
        try {
            DispatchResult.validateNotNull(omPartner, "Partner is null")
            DispatchResult.validateNotNull(webView, "WebView is null")
            // Only a non-null customReferenceData goes through the 256 length check; a null value
            // skips it and is passed to the context as null.
            if (customReferenceData != null) {
                DispatchResult.validateMaxLength(customReferenceData, 256, "CustomReferenceData is greater than 256 characters")
            }
            val context = AdSessionContext(
                omPartner,
                webView,
                null,
                null,
                null,
                customReferenceData,
                ContextType.HTML
            )

            val impressionOwner = Owner.JAVASCRIPT
            DispatchResult.validateNotNull(impressionOwner, "Impression owner is null")
            DispatchResult.validateOwners(impressionOwner, null, null)

            val config = AdSessionConfiguration(
                null,
                null,
                impressionOwner,
                mediaEventsOwner,
                false
            )

            setAdSession(AdSession.a(config, context))
            if (adSession == null) {
                HyprMXLog.e("OM AdSession is null.")
            }
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error creating or configuring open measurement ad session: ${e.localizedMessage}")
        }

        // This runs after the try, so this object is registered even when creation threw and
        // adSession was never set.
        DispatchResult.registerSession(this)
    }

    override fun endSession() {
        DispatchResult.detachSession(this)
    }

    override fun registerObstruction(
        friendlyObstruction: View,
        purpose: FriendlyObstructionPurpose,
        reason: String?
    ) {
        // reason is not forwarded; only the view and purpose reach DispatchResult.
        DispatchResult.addObstruction(this, friendlyObstruction, purpose)
    }

    override fun stopSession() {
        DispatchResult.releaseSession(this)
    }

    override fun getAdSession(): AdSession? {
        return adSession
    }

    override fun setAdSession(adSession: AdSession) {
        this.adSession = adSession
    }

    override fun createVideoEvents(
        startVolume: Float,
        startPosition: Float
    ): ProgressListener {
        // Both arguments are ignored and each call returns a new NoOpProgressListener.
        return NoOpProgressListener()
    }
}
