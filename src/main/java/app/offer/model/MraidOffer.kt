package app.offer.model

/**
 * An MRAID offer: the base offer, how many seconds a preloaded page has to become ready, and the
 * player URL it is preloaded from.
 */
class MraidOffer(
    val offer: BaseOffer,
    val mraidPageLoad: Int,
    val url: String?
) : Offer by offer
