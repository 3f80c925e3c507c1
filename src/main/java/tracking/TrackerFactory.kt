package tracking

/**
 * Creates one page timing tracker per tracked URL.
 */
interface TrackerFactory {
    /**
     * The URL given is the page this tracker times.
     */
    fun createTracker(urlToTrack: String): Tracker
}
