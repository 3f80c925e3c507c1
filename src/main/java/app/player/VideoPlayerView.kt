package app.player

import android.view.View
import android.widget.VideoView
import app.overlay.VideoController

/**
 * The in-ad video player's view: its video, its overlay and what the presenter asks of them.
 */
interface VideoPlayerView {
    val videoView: VideoView
    /**
     * Nullable, so callers must check it before use.
     */
    val videoController: VideoController?
    fun attachToView(view: View)
    fun setVideoUrl(url: String)
    fun pauseVideo()
    fun isPlaying(): Boolean
    /**
     * Takes the position to resume from, so callers keep it across a pause.
     */
    fun resumeVideo(position: Int)
    fun onRotation()
    fun destroy()
}
