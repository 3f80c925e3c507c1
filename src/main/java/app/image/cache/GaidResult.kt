package app.image.cache

/**
 * Represents the state of the device advertising id.
 */
sealed class GaidResult {
    /**
     * Represents a successful fetch of the advertising id.
     */
    class GaidSuccess(
        val googleAdId: String,
        val limitAdTrackingEnabled: Boolean,
    ) : GaidResult()

    /**
     * Represents a failed attempt at fetching the advertising id.
     */
    object GaidFailure : GaidResult()
}
