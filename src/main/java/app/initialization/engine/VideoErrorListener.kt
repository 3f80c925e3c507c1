package app.initialization.engine

import android.media.MediaPlayer
import app.image.cache.ErrorType
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import com.hyprmx.android.sdk.analytics.AdClosedAction
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.launch

/**
 * Video error listener to handle playback errors.
 *
 * @constructor accepts a [HyprMXVastViewController] which is used to delegate actions related to displaying the appropriate error.
 */
class VideoErrorListener(private val controller: HyprMXVastViewController) : MediaPlayer.OnErrorListener {

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        HyprMXLog.e("There was an error trying to play the video.")
        controller.vastEvents.onError()
        controller.launch {
            // Delete and re-cache run in order inside one coroutine, so the error callback does
            // not wait on them.
            controller.cacheController.deleteAsset(controller.cacheEntry.mediaAssetURL!!)
            controller.cacheController.cacheAsset(controller.cacheEntry.mediaAssetURL!!)
        }

        controller.clientErrorController.sendClientError(ErrorType.HYPRErrorTypeVastPlayerError,
            "There was an error trying to play the video for ad id: ${controller.adId}", 3)

        controller.stopFailedVideo()

        // stopTracking(true) runs before the UNKNOWN close is reported.
        controller.launch {
            controller.stopTracking(true)
            controller.close(AdClosedAction.UNKNOWN)
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true
    }
}
