package app.initialization

import app.ad.component.CoreJsSource
import app.ad.component.InitializationDelegate
import app.image.cache.ErrorType
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.network.NetworkController
import com.hyprmx.android.sdk.network.NetworkResponse
import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * The core updater: takes a new core, initializes a new controller with it and moves the
 * placements of the running controller over. The new controller stores the core once it is up.
 */
internal class ConsentChecker(
    private val networkController: NetworkController,
    private val storage: CoreJsSource,
    private val errorDelegate: ClientErrorControllerIf
) {
    /**
     * With a url the new core of the given version is downloaded from it; without one
     * this is a rollback: the stored core is dropped and the bundled one taken.
     */
    suspend fun check(
        url: String? = null,
        consentStatus: ConsentStatus,
        hyprInitLoader: InitializationDelegate,
        version: Long = 0
    ): ConsentResult {
        // The stored core is deleted before the new controller exists, so it stays gone even if
        // initializing then fails.
        val coreJS = if (url == null) {
            HyprMXLog.d("Rolling back to the bundled core")
            storage.deleteCoreJs()
            storage.loadCoreJsFromAssets()
        } else {
            HyprMXLog.d("Updating the core to version $version from $url")
            when (val response = networkController.getRequest(url)) {
                is NetworkResponse.Success ->
                    if (response.isResponseCodeSuccessful()) {
                        response.value
                    } else {
                        return failure("Core download from $url answered ${response.code}")
                    }
                is NetworkResponse.Failure -> return failure("Core download from $url failed: ${response.errorMessage}")
            }
        }

        // The new controller gets the running one's context, distributor and user, but the consent
        // status passed in. The running controller is left untouched until the new one is up.
        val controller = InitializationDelegate(
            hyprInitLoader.context,
            hyprInitLoader.distributorId,
            hyprInitLoader.userId,
            consentStatus
        )
        if (controller.initializeSdk(coreJS) is InitializationDelegate.CoreResult.Failed) {
            // The engine is closed here because the failed controller is not returned and nothing
            // else holds it.
            controller.closeJsEngine()
            return failure("The new core failed to initialize")
        }
        // Placements move only after a successful initialize, so on any failure they stay with the
        // running controller.
        InitializationDelegate.transferPlacements(controller, hyprInitLoader)
        return ConsentResult.ConsentGranted(controller)
    }

    /**
     * Every failure is reported as a load failure and returned with the same message.
     */
    private fun failure(error: String): ConsentResult {
        errorDelegate.sendClientError(ErrorType.HYPRErrorTypeFailureToLoad, error, 4)
        return ConsentResult.ConsentDenied(error)
    }
}
