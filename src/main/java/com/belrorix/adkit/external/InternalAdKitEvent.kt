package com.belrorix.adkit.external

/** Events within the kit, sent through its internal event subject. */
sealed class InternalAdKitEvent

/** The ad screen has been shown. */
data object AdsVisible : InternalAdKitEvent()

/** The ad has ended or been closed: its screen closes. */
data object AdSessionClosed : InternalAdKitEvent()
