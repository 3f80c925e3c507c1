package app.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class PlaybackStateCollector(
    private val presenter: VideoPlayerPresenter,
    private val scope: CoroutineScope
) {
    // Pushes the remaining playback time to the countdown view every 200 ms.
    suspend fun collect() {
        // The loop ends once scope is cancelled.
        while (scope.isActive) {
            // For example, duration 30000 ms at position 12000 ms shows 18000 ms. Skipped while
            // videoController is null.
            presenter
              .videoPlayerView
              .videoController
              ?.setCountdown(presenter.videoPlayerView.videoView.duration - presenter.videoPlayerView.videoView.currentPosition)
            delay(200)
        }
    }
}
