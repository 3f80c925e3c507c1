package app.initialization

import app.ad.component.JsLifecycleListener
import com.hyprmx.android.sdk.model.ParameterCollectorIf

/**
 * Initialization of the core script: started with the device parameters, and told when the move to
 * a newer core failed. Each call suspends until the script answers.
 */
interface InitializationEvents {
    suspend fun initialize(initializationDelegator: InitializationDelegator, parameterCollector: ParameterCollectorIf): InitializationResult

    /**
     * Reports a failed move to a newer core, and also waits for the script's answer.
     */
    suspend fun sendUpgradeFailure(error: String): InitializationResult

    /**
     * Told of an initialization error found outside the script's own answers: an uncaught error
     * that the engine logs while the core initializes.
     */
    interface JsBridgeListener : JsLifecycleListener {
        fun onInitializationError(error: String)

        /**
         * Every line the engine logs is taken as an initialization error, not only uncaught
         * errors.
         */
        override fun log(message: String) = onInitializationError(message)
    }
}
