/*
 * Holds at most one measurement ad session at a time. The companion create calls OmSdk.a.a with
 * the application context, builds a Partner from name and version, and launches a main-dispatcher
 * coroutine that downloads the measurement script into omJsSource. startSession creates an
 * OmVastSession only when a partner exists, the script has arrived and no session is open;
 * endSession stops and clears the session so that another can start. The four session methods call
 * runningOnMainThread, and the download writes omJsSource on Dispatchers.Main.
 */
package app.measurement

import android.content.Context
import android.view.View
import app.vast.model.HyprVastAd
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.network.NetworkResponse
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import tracking.ProgressListener
import a.c.a.a.a.a_2 as OmSdk
import a.c.a.a.a.d.g as FriendlyObstructionPurpose
import a.c.a.a.a.d.j as Partner

internal class OmSessionManager(
    override val partner: Partner?,
    private val networkController: NetworkController,
    private val threadAssert: ThreadAssert
) : CoroutineScope, OmSessionController {

    /**
     * job is declared further down, but it is initialised during construction, before create can
     * launch anything.
     */
    override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main

    companion object OmSessionFactory {
        fun create(
            appContext: Context,
            omPartnerName: String,
            omApiVersion: String,
            omSdkUrl: String,
            networkController: NetworkController,
            assert: ThreadAssert
        ): OmSessionController {
            assert.runningOnMainThread()
            val successfullyActivated = try {
                OmSdk.a.a(appContext.applicationContext)
                true
            } catch (e: IllegalArgumentException) {
                HyprMXLog.e("Open Measurement SDK failed to activate with exception: ${e.localizedMessage}")
                false
            }

            // A manager with a null partner is still returned, so callers always get a controller;
            // its startSession returns false at the partner check, and no script download is
            // launched for it.
            if (!successfullyActivated) {
                HyprMXLog.e("Open Measurement SDK failed to activate")
                return OmSessionManager(null, networkController, assert)
            }

            // If either check throws IllegalArgumentException, partner becomes null, yet the
            // manager below is still built and still downloads the script; it just never starts a
            // session.
            val partner = try {
                DispatchResult.validateNotEmpty(omPartnerName, "Name is null or empty")
                DispatchResult.validateNotEmpty(omApiVersion, "Version is null or empty")

                Partner(omPartnerName, omApiVersion)
            } catch (e: IllegalArgumentException) {
                HyprMXLog.e("Error creating Open Measurement Partner with error: ${e.localizedMessage}")
                null
            }

            val manager = OmSessionManager(partner, networkController, assert)
            manager.launch {
                val networkResponse = manager.networkController.getRequest(omSdkUrl)
                // Only a Success whose response code passes isResponseCodeSuccessful is stored;
                // before that, or after a failure, omJsSource stays null and every startSession
                // returns false.
                if (networkResponse is NetworkResponse.Success<String> && networkResponse.isResponseCodeSuccessful()) {
                    manager.omJsSource = networkResponse.value
                } else {
                    HyprMXLog.e("Error with network call to fetch OM SDK js library. $omSdkUrl")
                }
            }

            return manager
        }
    }

    private val job = Job()
    private var omJsSource: String? = null
    internal var omAdSession: OmAdSession? = null
        private set

    override fun startSession(adView: View, vastAd: HyprVastAd, customData: String): Boolean {
        threadAssert.runningOnMainThread()
        // The checks run in this order: an open session, a missing partner, then a missing or
        // empty script, and each returns false without creating anything.
        if (omAdSession != null) {
            HyprMXLog.d("Existing Ad Session already exists.")
            return false
        }

        if (partner == null) {
            HyprMXLog.d("OM Partner does not exist")
            return false
        }

        if (omJsSource.isNullOrEmpty()) {
            HyprMXLog.d("OM JS does not exist or is empty")
            return false
        }

        try {
            // The !! relies on the isNullOrEmpty check above.
            omAdSession =
                OmVastSession(partner, omJsSource!!, vastAd, customData, threadAssert)
            omAdSession?.startSession(adView)
        } catch(e: JSONException) {
            HyprMXLog.d("Error starting native om ad session - ${e.localizedMessage}")
            return false
        }

        return true
    }

    override fun endSession() {
        threadAssert.runningOnMainThread()
        // Clearing the field after stopSession is what lets the next startSession pass its
        // existing-session check.
        omAdSession?.stopSession()
        omAdSession = null
    }

    override fun registerObstruction(
        friendlyObstruction: View,
        purpose: FriendlyObstructionPurpose,
        reason: String?
    ) {
        threadAssert.runningOnMainThread()
        try {
            // With no open session the safe call does nothing, and an IllegalArgumentException
            // from the session is logged instead of thrown.
            omAdSession?.registerObstruction(friendlyObstruction, purpose, reason)
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
        }
    }

    override fun createVideoEvents(startVolume: Float, startPosition: Float): ProgressListener? {
        threadAssert.runningOnMainThread()
        // Returns null when no session is open.
        return omAdSession?.createVideoEvents(startVolume, startPosition)
    }
}
