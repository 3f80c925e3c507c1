package com.hyprmx.android.sdk.core

import android.content.Context
import app.ad.component.ControllerFactory
import app.ad.component.InitializationDelegate
import app.placement.createPlacement
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.placement.Placement
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The SDK's entry: initialize it, wait for the listener, then get placements by name and load and
 * show their ads.
 */
object HyprMX {
    /**
     * MainScope dispatches on the main thread, so initialize may be called from any thread.
     */
    private val scope = MainScope()
    private var controller: InitializationDelegate? = null

    /**
     * Builds the SDK on the main thread and initializes its core script. A core update hands over
     * to the controller that runs the new core.
     */
    @JvmStatic
    fun initialize(
        context: Context,
        distributorId: String,
        userId: String,
        consentStatus: ConsentStatus,
        listener: HyprMXInitializationListener
    ) {
        scope.launch {
            val created = ControllerFactory().create(context, distributorId, userId, consentStatus)
            // Set before initializeSdk, so state and placement calls during initialization reach
            // it.
            controller = created
            val result = created.initializeSdk()
            // After a core update, calls go to the controller running the new core.
            val running = if (result is InitializationDelegate.CoreResult.Ready) result.hyprMXController else created
            controller = running
            // Only INITIALIZATION_COMPLETE counts as success. Any other state reports failure.
            if (running.initStatus == HyprMXState.INITIALIZATION_COMPLETE) {
                listener.setInitializationComplete()
            } else {
                listener.setInitializationFailed()
            }
        }
    }

    /**
     * NOT_INITIALIZED until initialize has set a controller.
     */
    @JvmStatic
    fun getInitializationState(): HyprMXState = controller?.initStatus ?: HyprMXState.NOT_INITIALIZED

    /**
     * The placement of that name; before initialize, or for a name the ad service does not give, an
     * invalid placement.
     */
    @JvmStatic
    fun getPlacement(placementName: String): Placement =
        controller?.getPlacement(placementName) ?: createPlacement(placementName)

    /**
     * Hands the app's new consent status to the core script.
     */
    @JvmStatic
    fun setConsentStatus(consentStatus: ConsentStatus) {
        // Before initialize, the new status is dropped.
        controller?.consentController?.onConsentChanged(consentStatus)
    }
}
