package app.initialization.engine;

import android.view.View;
import android.widget.VideoView;

import com.hyprmx.android.sdk.activity.HyprMXVastViewController;

/**
 * Toggles playback on tap, but only while controller.A() returns null.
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
        if (controller.A() == null) {
            // Pause or resume playback on tap while the video has not completed
            if (!controller.V && videoView.isPlaying()) {
                controller.o0();
            } else if (!controller.V && !videoView.isPlaying()) {
                // Once V is true, neither branch runs and taps have no effect.
                controller.i0();
            }
        }
    }
}
