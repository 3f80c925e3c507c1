package app.player

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import app.overlay.VideoController
import com.hyprmx.android.R
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.channels.BroadcastChannel

/**
 * Forwards player and UI events into the shared channel; trySend drops an event rather than
 * suspending if the channel cannot take it.
 */
internal class VideoPlayerViewImpl(
    private val viewStateChannel: BroadcastChannel<ViewState>
) : VideoPlayerView {
    override lateinit var videoView: VideoView
    override var videoController: VideoController? = null
    var playerContainer: ViewGroup? = null
    lateinit var context: Context

    override fun attachToView(view: View) {
        context = view.context.applicationContext
        videoView = view.findViewById<VideoView>(R.id.hyprmx_video_view)!!
        playerContainer = view.findViewById<ViewGroup>(R.id.hyprmx_video_player_fragment_view)

        val params = VideoController.createBottomLayoutParams(context)
        // An existing controller is reused with fresh layout params; otherwise one is created
        // hidden and added to the container.
        videoController?.apply {
            layoutParams = params
        } ?: VideoController(context, true).apply {
            visibility = View.INVISIBLE
            videoController = this
            // If the container is missing, the new controller is kept but never added to the
            // layout.
            playerContainer?.addView(this, params)
        }


        playerContainer?.setOnClickListener {
            viewStateChannel.trySend(ViewState.ToggleControls)
        }

        videoView.setOnCompletionListener {
            viewStateChannel.trySend(ViewState.Dismiss)
        }

        videoView.setOnErrorListener { _, _, _ ->
            viewStateChannel.trySend(ViewState.Dismiss).isSuccess
        }

        videoController?.setCloseButtonOnClickListener {
            viewStateChannel.trySend(ViewState.Close)
        }
        // VideoLoad is sent last, after every listener is set, so subscribers can act on the view at
        // once.
        viewStateChannel.trySend(ViewState.VideoLoad)
    }

    override fun setVideoUrl(url: String) {
        videoView.setVideoURI(Uri.parse(url))
    }

    override fun pauseVideo() {
        // Position is read before pause so VideoPaused carries the point to resume from.
        val position = videoView.currentPosition
        viewStateChannel.trySend(ViewState.VideoPaused(position))
        videoView.pause()
    }

    override fun isPlaying(): Boolean = videoView.isPlaying

    override fun resumeVideo(position: Int) {
        videoView.requestFocus()
        HyprMXLog.d("Resume video to $position")
        // A position above zero means the player has started and can resume directly; position is
        // then ignored.
        if (videoView.currentPosition > 0) {
            HyprMXLog.d("Resuming video")
            videoView.start()
        } else {
            // Not started yet: wait until the player is prepared before seeking
            videoView.setOnPreparedListener {
                videoView.seekTo(position)
                videoView.start()
            }
        }
    }

    override fun onRotation() {
        videoController?.layoutParams = VideoController.createBottomLayoutParams(context)
    }

    override fun destroy() {
        videoView.setOnPreparedListener(null)
        videoView.setOnErrorListener(null)
        playerContainer?.setOnClickListener(null)
        playerContainer?.removeAllViews()
        // The controller is cleared so the next attachToView builds a new one.
        videoController?.removeAllViews()
        videoController = null
    }
}
