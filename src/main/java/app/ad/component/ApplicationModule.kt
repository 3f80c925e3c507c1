/*
 * Lists everything the SDK's components obtain from one shared graph: context and ids, coroutine
 * scope, networking, the script engine, caches, consent, events, placements and measurement state.
 * It also has three factories for the views and controllers of an ad's screen. The graph is passed
 * into createAdView itself. The per-screen parameters of that factory match the extra members of
 * ViewControllerModule, which extends this interface.
 */
package app.ad.component

import android.content.Context
import app.asset.cache.CacheController
import app.asset.cache.MraidController
import app.asset.cache.VastPreloadBridge
import app.cache.parameters.AdParameterCollector
import app.cache.parameters.DeviceInfoParameterCollector
import app.consent.ConsentHandler
import app.image.cache.FileStorage
import app.image.cache.ImageSource
import app.initialization.ConsentChecker
import app.initialization.InitializationEvents
import app.initialization.engine.ActivityPresentation
import app.initialization.engine.AdPresentation
import app.initialization.engine.ViewHandle
import app.js.bridge2.AdController
import app.js.bridge2.EventController
import app.measurement.OmSessionController
import app.offer.model.Offer
import app.offer.model.RequiredInfo
import app.offer.model.UiComponents
import app.placement.PlacementBridge
import app.powersave.PowerSaveModeListener
import app.preferences.AssetLoader
import app.tracking.LoadResult
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.network.NetworkController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import presentation.NavigationHandler

/**
 * The SDK's object graph: AdSdkController builds it, InitializationDelegate and AdComponent hand
 * it on.
 */
internal interface ApplicationModule {
    /**
     * The members below are read-only, except sessionState.
     */
    val context: Context
    val distributorId: String
    val userId: String
    val scope: CoroutineScope
    val threadAssert: ThreadAssert
    val networkController: NetworkController
    val platformData: DeviceInfoParameterCollector
    /**
     * The engine is Closeable, so whoever owns the graph is the one to release it.
     */
    val jsEngine: JsEngine
    val clientErrorController: ClientErrorControllerIf
    val powerSaveModeListener: PowerSaveModeListener
    /**
     * AdCacheStore is one implementation of this controller.
     */
    val cacheController: CacheController
    val preloadedVastData: AdParameterCollector
    val initializationController: InitializationEvents
    val mraidController: MraidController
    val preferenceController: AssetLoader
    val consentStatus: ConsentStatus
    val consentController: ConsentHandler
    /**
     * This gives access to the core script, either the stored copy or the bundled asset, and to
     * writing or deleting the stored copy.
     */
    val storageHelper: CoreJsSource
    val eventController: EventController
    val placementController: PlacementBridge
    val imageCacheManager: ImageSource
    val preloadController: VastPreloadBridge
    val updateController: ConsentChecker
    /**
     * This is the only mutable member. It is null until a measurement session controller is set,
     * so readers must handle null.
     */
    var sessionState: OmSessionController?
    val storePictureManager: FileStorage

    /**
     * The graph is passed in as well, so the view built here can reach all the shared members. The
     * remaining parameters carry the ad, its navigation handler, its load timeout and the channel
     * that delivers its load result.
     */
    fun createAdView(
        applicationModule: ApplicationModule,
        ad: Offer,
        activityResultListener: NavigationHandler,
        placementName: String?,
        loadTimeoutMillis: Long,
        catalogFrameParams: String,
        trampolineChannel: ReceiveChannel<LoadResult>,
        adProgressTracking: AdController
    ): ViewHandle

    /**
     * The image cache, the platform data and the preloaded VAST data are also members of this
     * graph, yet they are passed explicitly here.
     */
    fun createImageCacheView(
        activityResultListener: NavigationHandler,
        imageCacheManager: ImageSource,
        platformData: DeviceInfoParameterCollector,
        preloadedVastData: AdParameterCollector,
        uiComponents: UiComponents,
        requiredInformation: List<RequiredInfo>
    ): AdPresentation

    /**
     * This builds the presentation for an ad screen from its UI components alone, plus the
     * navigation handler.
     */
    fun createViewController(
        activityResultListener: NavigationHandler,
        uiComponents: UiComponents
    ): ActivityPresentation
}
