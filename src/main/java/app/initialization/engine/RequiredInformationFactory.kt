/*
 * Stores the dependencies a required-information screen needs and, given the activity, builds its
 * presentation from them.
 */
package app.initialization.engine

import app.cache.parameters.AdParameterCollector
import app.cache.parameters.DeviceInfoParameterCollector
import app.image.cache.ImageSource
import app.offer.model.RequiredInfo
import app.offer.model.UiComponents
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import presentation.NavigationHandler

/**
 * The constructor arguments are kept only to be forwarded to each presentation that create builds.
 */
internal class RequiredInformationFactory(
    private val activityResultListener: NavigationHandler,
    private val imageCacheManager: ImageSource,
    private val platformData: DeviceInfoParameterCollector,
    private val preloadedVastData: AdParameterCollector,
    private val uiComponents: UiComponents,
    private val requiredInformation: List<RequiredInfo>,
) : AdPresentation {
    /**
     * Returns a new RequiredInformationPresentation on every call, bound to the given activity;
     * nothing is cached between calls.
     */
    fun create(activity: HyprMXRequiredInformationActivity) =
        RequiredInformationPresentation(
            activity,
            activityResultListener,
            imageCacheManager,
            platformData,
            preloadedVastData,
            uiComponents,
            requiredInformation
        )
}
