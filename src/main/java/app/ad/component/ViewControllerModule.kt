package app.ad.component

import app.image.cache.DialogPresenter
import app.image.cache.MraidBridge
import app.initialization.engine.AdWebViewClient
import app.initialization.engine.PlaybackListener
import app.js.bridge2.AdController
import app.network.NetworkObserverRegistry
import app.offer.model.Offer
import app.tracking.LoadResult
import kotlinx.coroutines.channels.ReceiveChannel
import presentation.NavigationHandler
import tracking.ProgressTracker
import tracking.TrackerFactory

/**
 * The SDK's graph plus what one ad's screen needs: the ad, where its viewing information arrives,
 * how its progress is told to the script, and the helpers of its page.
 */
internal interface ViewControllerModule : ApplicationModule {
    val ad: Offer
    val activityResultListener: NavigationHandler
    /**
     * null when the screen has no placement name.
     */
    val placementName: String?
    val loadTimeout: Long
    val catalogFrameParams: String
    val pageTimeRecorder: TrackerFactory
    /**
     * Viewing information for the ad arrives on this channel.
     */
    val trampolineChannel: ReceiveChannel<LoadResult>
    val adProgressTracking: AdController
    val webviewClient: AdWebViewClient
    val mraidJSInterface: MraidBridge
    val pageReadyTimer: PlaybackListener
    val internetConnectionDialog: DialogPresenter
    val networkConnectionMonitor: NetworkObserverRegistry
    val videoTrackingDelegate: ProgressTracker
}
