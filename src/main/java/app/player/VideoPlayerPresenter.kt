/*
 * Drives a video player view from a channel of ViewState events, consumed in a coroutine launched
 * on the given scope when the presenter is built. Load sets the URL, dismiss, back and close
 * finish the activity, pauses store the seek position, and toggles flip controller visibility.
 * resume restarts the video from that position and starts the countdown job, which pause and
 * finishPlayer cancel.
 */
package app.player

import android.app.Activity
import android.view.View
import app.player.ViewState.Back
import app.player.ViewState.Close
import app.player.ViewState.Dismiss
import app.player.ViewState.ToggleControls
import app.player.ViewState.VideoLoad
import app.player.ViewState.VideoPaused
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class VideoPlayerPresenter(
    val videoPlayerView: VideoPlayerView,
    private val videoURL: String,
    viewStateEvents: ReceiveChannel<ViewState>,
    private val scope: CoroutineScope
) : VideoPresenter, CoroutineScope by scope {

    private var job: Job? = null
    /**
     * Set only by VideoPaused events and stays 0 until one arrives, so an earlier resume passes 0
     * to resumeVideo.
     */
    private var seekPosition = 0

    /**
     * Requires the video view's context to be an Activity, which is finished after the countdown
     * stops and the video pauses.
     */
    override fun finishPlayer() {
        job?.cancel()
        videoPlayerView
          .pauseVideo()
        (videoPlayerView.videoView.context as Activity).finish()
    }

    fun cancelJob() {
        job?.cancel()
    }

    /**
     * Pauses the video and stops the countdown; resume starts both again from the paused point.
     */
    override fun pause() {
        cancelJob()
        videoPlayerView.pauseVideo()
    }

    override fun resume() {
        videoPlayerView.resumeVideo(seekPosition)
        // The collector gets this coroutine's own scope, so cancelling job ends its isActive loop.
        job = launch { PlaybackStateCollector(this@VideoPlayerPresenter, this).collect() }
    }

    init {
        launch {
            viewStateEvents
              .consumeEach { event ->
                  when (event) {
                      VideoLoad -> {
                          videoPlayerView
                            .setVideoUrl(videoURL)
                      }

                      Dismiss, Back, Close -> {
                          finishPlayer()
                      }

                      is VideoPaused -> {
                          seekPosition = event.seekPosition
                      }

                      ToggleControls -> {
                          // Visible controls become invisible; hidden or gone ones become visible.
                          videoPlayerView.videoController?.let {
                              it.visibility = if (it.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
                          }
                      }
                  }
              }
        }
    }
}
