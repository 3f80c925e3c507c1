package app.initialization

/**
 * What the core script sets up through the InitializationController while it initializes.
 */
interface InitializationDelegator {
    fun initializeOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String)
    /**
     * These setters have the same signatures as the endpoint setters of EventController.
     */
    fun setCompletionEndpoint(completionEndpoint: String)
    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String)
    fun setSharingEndpoint(sharingEndpoint: String)
}
