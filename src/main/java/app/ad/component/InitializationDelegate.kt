/*
 * Starts up and switches the ad SDK's JavaScript core. initializeSdk builds the presentation
 * bridge, gets the core script (passed in, or read from assets) and loads it into the JS engine.
 * It then refreshes caches and stored user ids, starts the consent and preload controllers, and
 * runs loadCore or upgradeCore. Those ask initializationController, and may branch into updateCore
 * or rollbackCore, which can return a different InitializationDelegate inside CoreResult.Ready.
 * Any successful path applies placements through setPlacementsFromJson, which also starts the
 * bridge, and initStatus records progress through setInitializationState.
 */
package app.ad.component

import android.content.Context
import app.cache.parameters.AdParameterCollector
import app.cache.parameters.CompositeParameterCollector
import app.cache.parameters.DeviceInfoParameterCollector
import app.image.cache.ImageSource
import app.initialization.ConsentResult
import app.initialization.InitializationDelegator
import app.initialization.InitializationResult
import app.initialization.engine.ActivityPresentation
import app.initialization.engine.AdPresentation
import app.initialization.engine.ViewHandle
import app.js.bridge2.AdController
import app.measurement.OmSessionManager.OmSessionFactory
import app.offer.model.Offer
import app.offer.model.RequiredInfo
import app.offer.model.UiComponents
import app.placement.PresentationOptions
import app.tracking.LoadResult
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMXState
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import org.json.JSONException
import presentation.NavigationHandler
import presentation.PresentationBridge
import presentation.PresentationControllerImpl
import presentation.PresentationHost

/**
 * The default appModule is built on the application context. Members not declared here, such as
 * jsEngine, placementController and storageHelper, are reached through the implemented interfaces,
 * and ApplicationModule members forward to appModule.
 */
internal class InitializationDelegate(
    context: Context,
    distributorId: String,
    userId: String,
    consentStatus: ConsentStatus,
    private val appModule: ApplicationModule =
        AdSdkController(context.applicationContext, distributorId, userId, consentStatus = consentStatus)
) :
    ApplicationModule by appModule,
    InitializationDelegator,
    PresentationOptions.PlacementDelegate,
    PresentationHost,
    CoroutineScope {

    /**
     * Assigned only in initializeSdk, so showAd or setPlacementsFromJson called before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presentationController: PresentationBridge
    /**
     * Holds the script text that was handed to jsEngine.loadSharedJs, whether it came from the
     * caller or from assets.
     */
    private lateinit var coreJS: String

    /**
     * Shares the scope's context, so the scope.cancel() in shutdown also cancels coroutines
     * started on this instance.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Starts as NOT_INITIALIZED and changes only through setInitializationState; getPlacement
     * warns unless it is INITIALIZATION_COMPLETE.
     */
    internal var initStatus = HyprMXState.NOT_INITIALIZED

    /**
     * Ready carries a replacement delegate that should take over, Done means this instance
     * finished, and Failed means it did not.
     */
    sealed class CoreResult {
        class Ready(val hyprMXController: InitializationDelegate) : CoreResult()
        object Done : CoreResult()
        object Failed : CoreResult()
    }

    companion object {
        /**
         * Each placement of the old controller is re-pointed at the new one and added to its set,
         * so later delegate calls reach newController.
         */
        internal fun transferPlacements(
            newController: InitializationDelegate,
            oldController: InitializationDelegate
        ) {
            oldController.placementController.placements.forEach { placement ->
                placement.placementDelegate = newController
                // The placement set is exposed read-only, but is mutable underneath
                (newController.placementController.placements as MutableSet<PresentationOptions>).add(placement)
            }
        }
    }

    fun closeJsEngine() {
        jsEngine.close()
    }

    /**
     * These three factory overrides only pass their arguments unchanged to appModule.
     */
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
        return appModule.createAdView(
            applicationModule,
            ad,
            activityResultListener,
            placementName,
            loadTimeoutMillis,
            catalogFrameParams,
            trampolineChannel,
            adProgressTracking
        )
    }

    override fun createViewController(
        activityResultListener: NavigationHandler,
        uiComponents: UiComponents
    ): ActivityPresentation {
        return appModule.createViewController(
            activityResultListener,
            uiComponents
        )
    }

    override fun createImageCacheView(
        activityResultListener: NavigationHandler,
        imageCacheManager: ImageSource,
        platformData: DeviceInfoParameterCollector,
        preloadedVastData: AdParameterCollector,
        uiComponents: UiComponents,
        requiredInformation: List<RequiredInfo>
    ): AdPresentation {
        return appModule.createImageCacheView(
            activityResultListener,
            imageCacheManager,
            platformData,
            preloadedVastData,
            uiComponents,
            requiredInformation
        )
    }

    /**
     * ConsentGranted returns a different controller to take over. Otherwise the result of
     * initializationController.sendUpgradeFailure decides, and placements from that result are applied to this
     * instance.
     */
    suspend fun updateCore(coreJsUrl: String, version: Long): CoreResult {
        // Passes this instance as hyprInitLoader with the current consent status; any result other
        // than ConsentGranted reports the failed upgrade, and the current core may still answer
        // Success.
        return when (val consentResult = updateController.check(coreJsUrl, consentStatus = consentStatus, hyprInitLoader = this, version = version)) {
            is ConsentResult.ConsentGranted -> {
                CoreResult.Ready(consentResult.controller)
            }
            else -> {
                when (val result = initializationController.sendUpgradeFailure("Could not go to the new version")) {
                    is InitializationResult.Success -> {
                        setPlacementsFromJson(result.placementJSON)
                        CoreResult.Done
                    }
                    else -> {
                        CoreResult.Failed
                    }
                }
            }
        }
    }

    /**
     * With coreJS null, the script is read from assets and loadCore runs. With a script given,
     * upgradeCore runs, and on success the script is also saved to storage.
     */
    suspend fun initializeSdk(coreJS: String? = null): CoreResult {
        setInitializationState(HyprMXState.INITIALIZING)

        // Built before any core result arrives, because setPlacementsFromJson calls start() on it.
        presentationController = PresentationControllerImpl(
            appModule,
            distributorId,
            clientErrorController,
            context,
            jsEngine,
            this,
            platformData,
            powerSaveModeListener,
            threadAssert,
            scope
        )
        storageHelper.updateBuildVersion()

        // A missing asset file sets the failed state and returns before the JS engine is touched.
        val coreJSString = coreJS ?: try {
            storageHelper.loadCoreJsFromAssets()
        } catch (e: FileNotFoundException) {
            HyprMXLog.e("Failed to find file exception: " + e.localizedMessage)
            setInitializationState(HyprMXState.INITIALIZATION_FAILED)
            return CoreResult.Failed
        }
        this.coreJS = coreJSString

        // A false return from the engine stops initialization here, before caches, consent or
        // preload are set up.
        if (jsEngine.loadSharedJs(this.coreJS)) {
            HyprMXLog.d("Shared JS successfully loaded")
        } else {
            HyprMXLog.e("There was a failure loading the shared JS")
            setInitializationState(HyprMXState.INITIALIZATION_FAILED)
            return CoreResult.Failed
        }

        platformData.fetchGaid(context)

        // Runs before the core initializes, so the cache is already cleared if the ids or the
        // cache version changed.
        refreshCache()

        consentController.initialize()

        preloadController.initPreloadController()

        // For example, initializeSdk() goes to loadCore, while initializeSdk(script) goes to
        // upgradeCore.
        val result =
            if (coreJS == null) {
                loadCore()
            } else {
                upgradeCore()
            }

        // This runs even when the result was a success, so any uncaught error recorded by the engine
        // turns the whole call into a failure, before a core that threw could be stored.
        if (jsEngine.hadUncaughtError) {
            HyprMXLog.e("Uncaught errors detected while initializing.  Returning failure.")
            setInitializationState(HyprMXState.INITIALIZATION_FAILED)
            return CoreResult.Failed
        }

        // Ready counts as success here, so the state becomes complete even when a different
        // controller is returned.
        if (result is CoreResult.Failed) {
            setInitializationState(HyprMXState.INITIALIZATION_FAILED)
        } else {
            setInitializationState(HyprMXState.INITIALIZATION_COMPLETE)
            // Only a passed-in core is written to storage. If the write fails, the state moves
            // from complete back to failed and Failed is returned, even though the engine already
            // runs that core.
            if (coreJS != null) {
                HyprMXLog.d("writeCoreJSToFile")
                if (storageHelper.writeCoreJs(coreJS)) {
                    HyprMXLog.d("Successfully save update.")
                } else {
                    HyprMXLog.e("There was a failure storing the core to disk")
                    setInitializationState(HyprMXState.INITIALIZATION_FAILED)
                    return CoreResult.Failed
                }
            }
        }

        return result
    }

    /**
     * Cache purge and close run on the IO dispatcher. Preferences are released and the engine
     * closed after that, and the scope is cancelled last.
     */
    suspend fun shutdown() {
        withContext(Dispatchers.IO) {
            cacheController.purgeCache()
            cacheController.close()
        }
        preferenceController.release()
        closeJsEngine()
        scope.cancel()
    }

    /**
     * Does not check the order of states; any value may follow any other, and only the change is
     * logged.
     */
    internal fun setInitializationState(state: HyprMXState) {
        HyprMXLog.d("Initialization Status transitioning from $initStatus to $state")
        initStatus = state
    }

    override fun loadAd(placementName: String) {
        placementController.dispatchEvent(placementName)
    }

    override fun initializeOMSDK(
        omSdkUrl: String,
        omPartnerName: String,
        omApiVersion: String,
    ) {
        // threadAssert checks the main thread first, and each call replaces the previous
        // sessionState.
        threadAssert.runningOnMainThread()
        sessionState = OmSessionFactory.create(context,
            omPartnerName,
            omApiVersion,
            omSdkUrl,
            networkController,
            threadAssert)
    }


    /**
     * On first run the stored ids are null, so they differ and the cache is cleared. A later
     * change to either id clears it again.
     */
    suspend fun updateUserIds(distributorId: String, userId: String) {
        withContext(Dispatchers.IO) {
            val hyprPrefs = context.getSharedPreferences("hyprmx_prefs_internal", Context.MODE_PRIVATE)
            val oldDistributorId = hyprPrefs.getString("distributor_id", null)
            val oldUserId = hyprPrefs.getString("user_id", null)
            if (distributorId != oldDistributorId || userId != oldUserId) {
                HyprMXLog.d("Clearing cache because distributor id or user id was changed.")
                cacheController.clearCache()
                hyprPrefs.edit().putString("distributor_id", distributorId).putString("user_id", userId).apply()
            }
        }
    }

    /**
     * Writes both ids without comparing; apply() stores them asynchronously.
     */
    suspend fun saveUserIds(distributorId: String, userId: String) {
        withContext(Dispatchers.IO) {
            val hyprPrefs = context.getSharedPreferences("hyprmx_prefs_internal", Context.MODE_PRIVATE)
            hyprPrefs.edit().putString("distributor_id", distributorId)
                .putString("user_id", userId).apply()
        }
    }

    /**
     * A missing key reads as 0, which differs from 3, so the cache is cleared and 3 is stored. The
     * next run finds 3 and leaves the cache alone.
     */
    suspend fun migrateVastCache() {
        withContext(Dispatchers.IO) {
            val hyprPrefs = context.getSharedPreferences("hyprmx_prefs_internal", Context.MODE_PRIVATE)
            val savedVastCacheVersion =
                hyprPrefs.getInt("vast_cache_version", 0)
            HyprMXLog.d("Saved HYPRMX_VAST_CACHE_VERSION: $savedVastCacheVersion")
            HyprMXLog.d("Current HYPRMX_VAST_CACHE_VERSION: 3")
            if(savedVastCacheVersion != 3) {
                cacheController.clearCache()
                hyprPrefs.edit().putInt("vast_cache_version", 3)
                    .apply()
            }
       }
    }

    /**
     * The order matters: updateUserIds must compare against the previously stored ids before
     * saveUserIds overwrites them. Each of those helpers switches back to IO on its own.
     */
    suspend fun refreshCache(){
        withContext(Dispatchers.Main) {
            cacheController.refreshCache()
            updateUserIds(distributorId, userId)
            migrateVastCache()
            saveUserIds(distributorId, userId)
        }
    }

    /**
     * getPlacement's result is cast to PresentationOptions, so a placement of another type throws
     * ClassCastException here.
     */
    override fun showAd(placementName: String) {
        presentationController.setPresentationHandler(getPlacement(placementName) as PresentationOptions)
    }

    override fun getPlacement(placementName: String): Placement {
        // The warning does not block; the placement is returned whatever the state is.
        if(initStatus != HyprMXState.INITIALIZATION_COMPLETE){
            HyprMXLog.w("HyprMX is not initialized.  Please call HyprMX.initialize and wait for HyprMXInitializationListener.setInitializationComplete to proceed")
        }
        return placementController.getPlacement(placementName)
    }

    /**
     * JsUpdate hands its coreJSURL and version to updateCore(), and Incompatible falls back
     * to rollbackCore().
     */
    private suspend fun loadCore(): CoreResult {
        // The combined collector supplies both platform data and preloaded VAST parameters to the
        // core's initialize call.
        return when (val result = initializationController.initialize(this,
            CompositeParameterCollector(platformData, preloadedVastData))) {
            is InitializationResult.Success -> {
                setPlacementsFromJson(result.placementJSON)
                CoreResult.Done
            }
            is InitializationResult.JsUpdate -> {
                updateCore(result.coreJSURL, result.version.toLong())
            }
            is InitializationResult.Incompatible -> {
                rollbackCore()
            }
            is InitializationResult.Failure -> {
                CoreResult.Failed
            }
        }
    }

    /**
     * A core that was just upgraded is accepted only on Success; a request to update or roll back
     * again ends as Failed instead of starting another round.
     */
    private suspend fun upgradeCore(): CoreResult {
        return when (val updateResult = initializationController.initialize(this,
            CompositeParameterCollector(platformData, preloadedVastData))) {
            is InitializationResult.Success -> {
                setPlacementsFromJson(updateResult.placementJSON)

                CoreResult.Done
            }
            is InitializationResult.JsUpdate -> {
                HyprMXLog.e("Upgrade called during upgrade.")
                CoreResult.Failed
            }
            is InitializationResult.Incompatible -> {
                HyprMXLog.e("Rollback called during upgrade.")
                CoreResult.Failed
            }
            is InitializationResult.Failure -> {
                HyprMXLog.e("Initialization failed during upgrade.")
                CoreResult.Failed
            }
        }
    }

    /**
     * A JSONException is logged and swallowed, and start() still runs, so the bridge starts even
     * when no placements were applied.
     */
    internal fun setPlacementsFromJson(placementJSON: String) {
        try {
            placementController.dispatchEventWithPayload(placementJSON, this)
        } catch (e: JSONException) {
            HyprMXLog.e("Exception parsing placements")
        }

        presentationController.start()
    }

    internal suspend fun rollbackCore(): CoreResult {
        // Checks without a URL or version and, unlike updateCore, does not report a failure to the
        // current core; anything but ConsentGranted ends as Failed.
        return when (val consentResult = updateController.check(hyprInitLoader = this, consentStatus = consentStatus)) {
            is ConsentResult.ConsentGranted -> {
                CoreResult.Ready(consentResult.controller)
            }
            else -> {
                CoreResult.Failed
            }
        }
    }

    /**
     * These three endpoint setters only forward their value to eventController.
     */
    override fun setCompletionEndpoint(completionEndpoint: String) {
        eventController.setCompletionEndpoint(completionEndpoint)
    }

    override fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        eventController.setDurationUpdateEndpoint(durationUpdateEndpoint)
    }

    override fun setSharingEndpoint(sharingEndpoint: String) {
        eventController.setSharingEndpoint(sharingEndpoint)
    }
}
