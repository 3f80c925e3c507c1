/*
 * Builds and keeps the native measurement session for one VAST video. startSession checks the
 * custom data and the owner settings, then builds a context from the partner, the measurement
 * script and the ad's verification scripts, then a configuration, and stores the resulting session
 * together with media events made from it. If any of these steps throws IllegalArgumentException,
 * the error is logged and both fields stay null. createVideoEvents must be called after
 * startSession to get a reporting listener. endSession, stopSession and registerObstruction each
 * hand this object to DispatchResult.
 */
package app.measurement

import android.view.View
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult
import app.vast.model.HyprVastAd
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.HyprMXLog
import tracking.ProgressListener
import java.net.MalformedURLException
import java.net.URL
import a.c.a.a.a.d.b as AdSession
import a.c.a.a.a.d.c as AdSessionConfiguration
import a.c.a.a.a.d.d as AdSessionContext
import a.c.a.a.a.d.e as ContextType
import a.c.a.a.a.d.f as CreativeType
import a.c.a.a.a.d.g as FriendlyObstructionPurpose
import a.c.a.a.a.d.h as ImpressionType
import a.c.a.a.a.d.i as Owner
import a.c.a.a.a.d.j as Partner
import a.c.a.a.a.d.k as VerificationScriptResource
import a.c.a.a.a.d.m.b as MediaEvents

/**
 * The native session of a VAST video: the measurement script and the ad's verification scripts
 * watch the player's view, and the native side reports the impression and the media events.
 */
internal class OmVastSession(
    private val partner: Partner,
    private val omJsSource: String,
    private val vastAd: HyprVastAd,
    private val customData: String,
    private val threadAssert: ThreadAssert
) : OmAdSession {

    /**
     * Null until startSession succeeds; it is written through setAdSession and read through
     * getAdSession.
     */
    private var adSession: AdSession? = null
    /**
     * Set only once the session exists; while it is null, createVideoEvents returns the no-op
     * listener.
     */
    private var mediaEvents: MediaEvents? = null

    override fun startSession(adView: View) {
        try {
            // Checked before the context is built, so data that is too long stops the whole setup
            // before any session object is made.
            DispatchResult.validateMaxLength(customData, 256, "CustomReferenceData is greater than 256 characters")
            val context = AdSessionContext(
                partner,
                null,
                omJsSource,
                verificationResources(),
                null,
                customData,
                ContextType.NATIVE
            )
            // Checks the same owner, creative type and impression type that the configuration
            // below is built with, so the two calls must change together.
            DispatchResult.validateOwners(Owner.NATIVE, CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER)
            // Both owner arguments are NATIVE, matching a player whose impression and media events
            // are sent from native code.
            val config = AdSessionConfiguration(
                CreativeType.VIDEO,
                ImpressionType.BEGIN_TO_RENDER,
                Owner.NATIVE,
                Owner.NATIVE,
                false
            )
            val session = AdSession.a(config, context)
            session.a(adView)
            // The session is stored before the media events are made, so a throw at the next line
            // still leaves getAdSession set.
            setAdSession(session)
            mediaEvents = MediaEvents.a(session)
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException is caught here; after logging, the method goes on to
            // register.
            HyprMXLog.e("Error creating the native measurement session: ${e.localizedMessage}")
        }

        // This sits outside the try, so it runs even when building the session failed.
        DispatchResult.registerSession(this)
    }

    /**
     * One script per verification of the ad, from its first omid resource; a bad URL drops that
     * verification.
     */
    private fun verificationResources(): List<VerificationScriptResource> =
        vastAd.getOmidVerifications().mapNotNull { verification ->
            val resource = verification.javascriptResources.first { it.apiFramework == "omid" && it.url.isNotEmpty() }
            try {
                VerificationScriptResource(verification.vendor, URL(resource.url), verification.verificationParameters)
            } catch (e: MalformedURLException) {
                HyprMXLog.e("Skipping verification script ${resource.url}")
                null
            }
        }

    override fun endSession() {
        DispatchResult.detachSession(this)
    }

    override fun registerObstruction(
        friendlyObstruction: View,
        purpose: FriendlyObstructionPurpose,
        reason: String?
    ) {
        DispatchResult.addObstruction(this, friendlyObstruction, purpose)
    }

    override fun stopSession() {
        DispatchResult.releaseSession(this)
    }

    override fun getAdSession(): AdSession? = adSession

    override fun setAdSession(adSession: AdSession) {
        this.adSession = adSession
    }

    /**
     * Without a session the events go nowhere.
     */
    override fun createVideoEvents(startVolume: Float, startPosition: Float): ProgressListener =
        mediaEvents?.let { MediaEventsReporter(it, startVolume, startPosition, threadAssert) }
            ?: NoOpProgressListener()
}
