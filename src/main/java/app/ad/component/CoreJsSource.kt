package app.ad.component

/**
 * Where the core script comes from and where an updated core is kept: the bundled asset, or the
 * stored file that replaces it.
 */
interface CoreJsSource {
    /** Drops a stored core written by another SDK build. */
    suspend fun updateBuildVersion()

    /** The stored core if there is one, else the bundled asset. */
    suspend fun loadCoreJsFromAssets(): String

    /**
     * The result tells whether the file was written.
     */
    suspend fun writeCoreJs(contents: String): Boolean

    /**
     * The result tells whether a stored core was deleted.
     */
    suspend fun deleteCoreJs(): Boolean
}
