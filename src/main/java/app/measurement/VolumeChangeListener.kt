package app.measurement

/**
 * Told the media volume as a fraction of its maximum when it changes.
 */
interface VolumeChangeListener {
    /**
     * volume runs from 0 (muted) to 1 (maximum).
     */
    fun onVolumeChanged(volume: Float)
}
