/*
 * On each content change, reports the music stream volume as a fraction of its maximum, but only
 * when the level differs from currentVolume, which holds the last level seen; both defaults are
 * read from audioManager at construction.
 */
package app.measurement

import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler

internal class VolumeChangeObserver(
    handler: Handler,
    private val audioManager: AudioManager,
    private val volumeChangeListener: VolumeChangeListener,
    private var currentVolume: Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
    private val maxVolume: Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        val latestVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (latestVolume == currentVolume) {
            // no volume change
            return
        }

        currentVolume = latestVolume
        // For example, a maximum of 15 and a new level of 6 report 0.4; this is float division, so
        // a maxVolume of 0 yields Infinity or NaN, not an exception.
        val percentVolume = latestVolume.toFloat() / maxVolume.toFloat()
        volumeChangeListener.onVolumeChanged(percentVolume)
    }
}
