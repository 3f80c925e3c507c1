package app.video.timer

/**
 * A stopwatch that can be paused and resumed, adding up the time it ran.
 */
interface Recorder {
    fun resume()
    fun pause()
    /**
     * The sum of running time in milliseconds; paused stretches are not counted.
     */
    fun elapsedMillis(): Long
}
