package app.initialization.engine;

import android.view.View;
import android.widget.VideoView;

import com.hyprmx.android.sdk.activity.HyprMXVastViewController;

/**
 * Toggles playback on tap, but only while no end card shows.
 */
public final class VastClickListener implements View.OnClickListener {
    public final HyprMXVastViewController controller;
    public final VideoView videoView;

    public VastClickListener(HyprMXVastViewController hyprMXVastViewController, VideoView videoView) {
        controller = hyprMXVastViewController;
        this.videoView = videoView;
    }

    @Override
    public final void onClick(View view) {
        if (controller.endCardOrNull() == null) {
            // Pause or resume playback on tap while the video has not completed
            if (!controller.videoCompleted && videoView.isPlaying()) {
                controller.pauseVideo();
            } else if (!controller.videoCompleted && !videoView.isPlaying()) {
                // Once videoCompleted is true, neither branch runs and taps have no effect.
                controller.playVideo();
            }
        }
    }
}
