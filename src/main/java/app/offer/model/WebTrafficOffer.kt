package app.offer.model

import app.footer.Footer
import app.ui.controls.WebTrafficHeader

/**
 * A web traffic offer: the base offer with its header, footer and which screens to skip.
 */
class WebTrafficOffer(
    val offer: BaseOffer,
    val skipProscenium: Boolean,
    val skipThankYouScreen: Boolean,
    val webTrafficHeader: WebTrafficHeader,
    val footer: Footer
) : Offer by offer
