/*
 * Makes an InitializationDelegate from a context, distributor id, user id and consent status.
 */
package app.ad.component

import android.content.Context
import com.hyprmx.android.sdk.consent.ConsentStatus

internal class ControllerFactory : Handle {
    fun create(
        context: Context,
        distributorId: String,
        userId: String,
        consentStatus: ConsentStatus
    ): InitializationDelegate {
        // Each call makes a new delegate, built on the application context rather than the context
        // passed in.
        return InitializationDelegate(
            context = context.applicationContext,
            distributorId = distributorId,
            userId = userId,
            consentStatus = consentStatus
        )
    }
}
