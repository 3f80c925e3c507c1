package com.hyprmx.android.sdk.consent

/**
 * The user's consent as the host app gives it; consent is the number the core script is told.
 */
enum class ConsentStatus(val consent: Int) {
    /**
     * The numbers are what the core script gets. Reordering entries does not change them.
     */
    CONSENT_STATUS_UNKNOWN(0),
    CONSENT_GIVEN(1),
    CONSENT_DECLINED(2)
}
