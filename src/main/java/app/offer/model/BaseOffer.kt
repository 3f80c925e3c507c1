package app.offer.model

/**
 * The fields every offer has; Offer.parse builds one for each ad.
 */
class BaseOffer(
    override val id: String,
    override val title: String?,
    override val description: String?,
    override val type: String,
    val url: String?,
    override val rewardToken: String?,
    override val showCloseButton: Boolean,
    override val offerInitiationTimeoutInSeconds: Int,
    override val allowedOrientation: Orientation,
    override val webviewTimeout: Int,
    override val cancellationDialog: CancellationDialog?,
    val userAgent: String?
) : Offer
