package tracking

import app.measurement.VolumeChangeListener
import java.io.Closeable

/**
 * The player's side of video tracking: the player reports what happens, the tracker fans it out.
 */
interface ProgressTracker : VolumeChangeListener, Closeable {
    /**
     * close() from Closeable is not onClose(): the first comes from the Closeable contract, the
     * second is a player event.
     */
    fun onStart()
    /**
     * Elapsed time arrives here in whole seconds.
     */
    fun onElapsed(seconds: Long)
    fun onPause()
    fun onResume()
    fun onSkip()
    fun onSkipAvailable()
    fun onMute()
    fun onEnd()
    fun onClose()
    fun onViewed()
    fun onRewardReady()
    fun onFullscreen()
    fun onBuffer()
    fun onInterrupt()
}
