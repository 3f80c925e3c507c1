/*
 * Builds the object graph of the ad SDK and hands out per-ad view objects. Most collaborators are
 * constructor parameters whose defaults are built from parameters declared earlier, so one
 * coroutine scope, thread assert, network controller and device-parameter collector are shared by
 * the cache, consent, event, placement, preload and image components. The JS bridge and the client
 * error controller refer to each other, so the bridge is built first and receives the error
 * controller afterwards. The three create methods then build an ad view, a required-information
 * view and an activity UI holder from the arguments they are given.
 */
package app.ad.component

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.webkit.WebView
import app.asset.cache.AdCacheStore
import app.asset.cache.CacheController
import app.asset.cache.MraidController
import app.asset.cache.VastPreloadBridge
import app.cache.parameters.AdParameterCollector
import app.cache.parameters.CacheAdParameterCollector
import app.cache.parameters.CompositeParameterCollector
import app.cache.parameters.DeviceInfoParameterCollector
import app.cache.parameters.MraidPreloadParameterCollector
import app.consent.ConsentController
import app.consent.ConsentHandler
import app.image.cache.BitmapCache
import app.image.cache.FileStorage
import app.image.cache.ImageSource
import app.image.cache.ExternalImageSaver
import app.image.cache.MediaStoreImageSaver
import app.image.cache.NetworkImageLoader
import app.initialization.ConsentChecker
import app.initialization.InitializationController
import app.initialization.InitializationEvents
import app.initialization.engine.ActivityPresentation
import app.initialization.engine.ActivityUiHolder
import app.initialization.engine.AdPresentation
import app.initialization.engine.AdWebViewClient
import app.initialization.engine.RequiredInformationFactory
import app.initialization.engine.ViewControllerModuleWrapper
import app.initialization.engine.ViewHandle
import app.js.bridge2.AdController
import app.js.bridge2.ClientErrorController
import app.js.bridge2.EventController
import app.js.bridge2.EventControllerImpl
import app.js.bridge2.ExtendedJsInterface
import app.js.bridge2.ParameterController
import app.measurement.OmSessionController
import app.offer.model.Offer
import app.offer.model.RequiredInfo
import app.offer.model.UiComponents
import app.placement.PlacementBridge
import app.placement.PlacementController
import app.powersave.PowerSaveModeListener
import app.preferences.AssetLoader
import app.preferences.LocalStorageController
import app.preferences.PreferencesController
import app.tracking.LoadResult
import presentation.NavigationHandler
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.network.HttpNetworkController
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.powersavemode.DefaultPowerSaveModeListener
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.plus

/**
 * Kotlin evaluates default arguments in declaration order and lets a default use only parameters
 * declared before it, so moving a parameter above one it depends on won't compile. Overriding one
 * argument also changes what later defaults receive: passing a custom networkController, for
 * example, reaches the error controller, cache store, event controller, image cache, consent
 * checker and picture loader. consentStatus defaults to CONSENT_STATUS_UNKNOWN and is the value
 * given to the consent controller; sessionState starts null and is the only var.
 */
internal class AdSdkController(
    override val context: Context,
    override val distributorId: String,
    override val userId: String,
    override val scope: CoroutineScope = MainScope() + CoroutineName("HyprMXController"),
    override val threadAssert: ThreadAssert = DefaultThreadAssert(),
    override val networkController: NetworkController = HttpNetworkController(context),
    override val platformData: DeviceInfoParameterCollector = DeviceInfoParameterCollector(
        context = context,
        distributorID = distributorId,
        userID = userId,
        assert = threadAssert
    ),
    override val jsEngine: JsEngine = JsBridge(context = context).apply jsBridge@{
        // JS engine depends on ClientErrorController and vice-versa, so we have to use apply
        // to keep the logic all within one line.
        // ClientErrorController needs to be created with a reference of the JsEngine and
        // JsEngine needs to be created with a reference of the ClientErrorController.
        webview = WebView(context).apply {
            // Android WebViews have JavaScript off by default, so it must be enabled for the
            // engine to run at all; DOM storage is enabled so page script can use localStorage and
            // sessionStorage.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
            }
            // Inside the nested apply, this is the WebView, so the labeled this@jsBridge is needed
            // to hand the bridge itself to the chrome client.
            webChromeClient = JsWebChromeClient(jsEngine = this@jsBridge)
        }
    },
    override val clientErrorController: ClientErrorControllerIf = ClientErrorController(
        jsEngine = jsEngine,
        queryParams = platformData,
        networkController = networkController,
        assert = threadAssert,
        scope = scope
    ).apply {
        (jsEngine as JsBridge).clientErrorController = this
        // Together with the line above this closes the cycle: the bridge and the thread assert are
        // built before the error controller, so they can only get it here. The cast requires
        // jsEngine to be a JsBridge whenever this default is used; any other JsEngine makes it
        // throw ClassCastException.
        threadAssert.setClientErrorController(this)
    },
    override val powerSaveModeListener: PowerSaveModeListener =
        with(context.getSystemService(Context.POWER_SERVICE) as PowerManager) {
            // with makes the PowerManager from the system service the receiver, so this is that
            // manager, passed to the listener along with the shared scope.
            DefaultPowerSaveModeListener(context, this, scope)
        },
    override val cacheController: CacheController = AdCacheStore(
        clientErrorController = clientErrorController,
        context = context,
        scope = scope,
        threadAssert = threadAssert,
        networkController = networkController
    ),
    override val preloadedVastData: AdParameterCollector = CacheAdParameterCollector(
        cacheController = cacheController
    ),
    override val initializationController: InitializationEvents = InitializationController(
        jsEngine = jsEngine,
        errorCaptureController = clientErrorController,
        platformData = platformData,
        context = context,
        scope = scope,
        assert = threadAssert
    ),
    override val mraidController: MraidController = MraidController(
        applicationContext = context,
        clientErrorController = clientErrorController,
        powerSaveModeListener = powerSaveModeListener,
        queryParams = CompositeParameterCollector(platformData),
        assert = threadAssert
    ),
    override val preferenceController: AssetLoader = PreferencesController(
        appContext = context,
        jsEngine = jsEngine,
        scope = scope,
        threadAssert = threadAssert
    ),
    override val consentStatus: ConsentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN,
    override val consentController: ConsentHandler = ConsentController(
        jsEngine = jsEngine,
        givenConsent = consentStatus,
        scope = scope
    ),
    override val storageHelper: CoreJsSource = CoreJsFileStore(applicationContext = context),
    localStorageController: LocalStorageController = LocalStorageController(
        context = context,
        jsEngine = jsEngine
    ),
    preloadedMraidData: MraidPreloadParameterCollector = MraidPreloadParameterCollector(
        mraidController = mraidController
    ),
    override val eventController: EventController = EventControllerImpl(
        jsEngine = jsEngine,
        distributorId = distributorId,
        userId = userId,
        baseParameters = platformData,
        clientErrorController = clientErrorController,
        networkController = networkController,
        threadAssert = threadAssert
    ),
    override val placementController: PlacementBridge = PlacementController(
        jsEngine = jsEngine,
        queryParams = CompositeParameterCollector(
            platformData,
            preloadedVastData,
            preloadedMraidData
        )
    ),
    parameterController: ExtendedJsInterface = ParameterController(
        jsEngine = jsEngine,
        baseParameters = platformData,
        vastParameters = preloadedVastData,
        preloadedMraidParameters = preloadedMraidData,
        preloadedVastCache = preloadedVastData,
        powerSaveModeListener = powerSaveModeListener,
        scope = scope
    ),
    override val imageCacheManager: ImageSource = BitmapCache(
        context = context,
        networkController = networkController
    ),
    override val preloadController: VastPreloadBridge = VastPreloadBridge(
        jsEngine = jsEngine,
        clientErrorController = clientErrorController,
        cacheController = cacheController,
        mraidController = mraidController,
        imageCacheManager = imageCacheManager,
        applicationContext = context,
        coroutineScope = scope
    ),
    override val updateController: ConsentChecker = ConsentChecker(
        networkController = networkController,
        storage = storageHelper,
        errorDelegate = clientErrorController
    ),
    override var sessionState: OmSessionController? = null,
    override val storePictureManager: FileStorage = NetworkImageLoader(
        networkController = networkController,
        imageSaver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 (API 29, Q) pictures are saved through MediaStore; a device on API
            // 28 takes the else branch and gets ExternalImageSaver.
            MediaStoreImageSaver(context)
        } else {
            ExternalImageSaver(context)
        }
    )
) : ApplicationModule {
    // Builds one ad view per call. Identity values come from the applicationModule argument, not
    // from this instance, so the web view client carries that module's distributorId even if it
    // differs from this controller's; loadTimeoutMillis is passed on as the component's
    // loadTimeout.
    override fun createAdView(
        applicationModule: ApplicationModule,
        ad: Offer,
        activityResultListener: NavigationHandler,
        placementName: String?,
        loadTimeoutMillis: Long,
        catalogFrameParams: String,
        trampolineChannel: ReceiveChannel<LoadResult>,
        adProgressTracking: AdController
    ): ViewHandle {
        // The client is created first because the component takes it as webviewClient; it is keyed
        // by distributor id, the placement name (which may be null) and the offer's type.
        val webViewClient = AdWebViewClient.create(
            requestIdentifier = applicationModule.distributorId,
            placementName = placementName,
            offerType = ad.type
        )
        // The AdComponent is returned inside ViewControllerModuleWrapper, which is the ViewHandle
        // callers receive.
        return ViewControllerModuleWrapper(
            AdComponent(
                applicationModule = applicationModule,
                ad = ad,
                activityResultListener = activityResultListener,
                placementName = placementName,
                loadTimeout = loadTimeoutMillis,
                catalogFrameParams = catalogFrameParams,
                trampolineChannel = trampolineChannel,
                adProgressTracking = adProgressTracking,
                webviewClient = webViewClient
            )
        )
    }

    // The parameters imageCacheManager, platformData and preloadedVastData shadow the properties
    // of the same names, so the factory gets the passed-in instances, not this controller's
    // defaults. Nothing of this instance is used, and each call makes a new factory.
    override fun createImageCacheView(
        activityResultListener: NavigationHandler,
        imageCacheManager: ImageSource,
        platformData: DeviceInfoParameterCollector,
        preloadedVastData: AdParameterCollector,
        uiComponents: UiComponents,
        requiredInformation: List<RequiredInfo>
    ): AdPresentation =
        RequiredInformationFactory(
            activityResultListener = activityResultListener,
            imageCacheManager = imageCacheManager,
            platformData = platformData,
            preloadedVastData = preloadedVastData,
            uiComponents = uiComponents,
            requiredInformation = requiredInformation
        )

    // Like the method above, it uses only its arguments: each call builds a fresh ActivityUiHolder
    // from the listener and UI components.
    override fun createViewController(
        activityResultListener: NavigationHandler,
        uiComponents: UiComponents
    ): ActivityPresentation =
        ActivityUiHolder(
            activityResultListener = activityResultListener,
            uiComponents = uiComponents
        )
}
