package app.preferences

/**
 * A holder of host preferences for the script; release stops it watching them.
 */
internal interface AssetLoader {
    /**
     * Call this once the script is done with it, and it stops watching.
     */
    fun release()
}
