package app.measurement

import tracking.ProgressListener

/**
 * For sessions whose video events are reported by the page itself: it takes every event and sends none.
 */
internal class NoOpProgressListener : ProgressListener
