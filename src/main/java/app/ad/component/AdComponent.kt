/*
 * Gathers the collaborators one ad view controller uses into a single object. Each
 * ViewControllerModule member comes straight from a constructor parameter, and many have defaults
 * built from the passed ApplicationModule's event controller, scope or context. Every
 * ApplicationModule member is forwarded to that same module by delegation, so callers reach both
 * through one reference.
 */
package app.ad.component

import android.os.Build
import app.image.cache.AlertDialogPresenter
import app.image.cache.DialogPresenter
import app.image.cache.MraidBridge
import app.initialization.engine.AdWebViewClient
import app.initialization.engine.PageReadyTimer
import app.initialization.engine.PlaybackListener
import app.js.bridge2.AdController
import app.network.DefaultNetworkMonitor
import app.network.NetworkObserverRegistry
import app.network.RequestNetworkMonitor
import app.offer.model.Offer
import tracking.DefaultTrackerFactory
import app.tracking.LoadResult
import tracking.ProgressTracker
import tracking.TrackerFactory
import tracking.VideoProgressTracker
import kotlinx.coroutines.channels.ReceiveChannel
import presentation.NavigationHandler

/**
 * Default arguments are evaluated on each construction, so each instance gets its own web view
 * client, bridge, timer, dialog presenter and progress tracker unless the caller passes them in.
 * The ad, navigation handler, placement name, load timeout, frame params, channel and controller
 * have no default and must be given.
 */
internal class AdComponent(
    applicationModule: ApplicationModule,
    override val ad: Offer,
    override val activityResultListener: NavigationHandler,
    override val placementName: String?,
    override val loadTimeout: Long,
    override val catalogFrameParams: String,
    override val pageTimeRecorder: TrackerFactory = DefaultTrackerFactory(applicationModule.eventController),
    override val trampolineChannel: ReceiveChannel<LoadResult>,
    override val adProgressTracking: AdController,
    override val webviewClient: AdWebViewClient = AdWebViewClient(),
    override val mraidJSInterface: MraidBridge = MraidBridge(),
    override val pageReadyTimer: PlaybackListener = PageReadyTimer(applicationModule.scope),
    override val internetConnectionDialog: DialogPresenter = AlertDialogPresenter(),
    override val networkConnectionMonitor: NetworkObserverRegistry =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            /**
             * Chosen when the device runs below API 24, so an API 23 device gets this monitor; the
             * branch runs only if no monitor is passed in.
             */
            RequestNetworkMonitor(applicationModule.context)
        } else {
            // API 24 and later, for example API 30, take this branch.
            DefaultNetworkMonitor(applicationModule.context)
        },
    override val videoTrackingDelegate: ProgressTracker = VideoProgressTracker(),
    createHyprMXWebViewWithClosableNavBar: Function4<*, *, *, *, *> = ActivityViewFactory
) : ViewControllerModule, ApplicationModule by applicationModule
