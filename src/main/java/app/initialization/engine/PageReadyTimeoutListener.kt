package app.initialization.engine

/**
 * Told when a page did not become ready within the time the page-ready timer was given.
 */
fun interface PageReadyTimeoutListener {
    /**
     * A fun interface, so a Kotlin lambda can serve as the listener.
     */
    fun onTimeout()
}
