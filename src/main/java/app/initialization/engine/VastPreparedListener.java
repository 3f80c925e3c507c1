package app.initialization.engine;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.hyprmx.android.sdk.activity.HyprMXVastViewController;

/**
 * Runs the controller's start-up steps when the VideoView's media is prepared.
 */
public final class VastPreparedListener implements MediaPlayer.OnPreparedListener {
    public final HyprMXVastViewController controller;
    public final VideoView videoView;

    public VastPreparedListener(HyprMXVastViewController hyprMXVastViewController, VideoView videoView) {
        controller = hyprMXVastViewController;
        this.videoView = videoView;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        controller.w().runningOnMainThread();
        controller.d0 = true;
        controller.p0();
        controller.j0.k();
        controller.j0.l();
        controller.j0.n();
        controller.i0();
        // Clearing the listener means a later prepare of this view does not rerun these steps.
        videoView.setOnPreparedListener(null);
    }
}
