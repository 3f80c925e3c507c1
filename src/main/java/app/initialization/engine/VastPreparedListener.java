/*
 * After asserting it runs on the main thread, marks the controller's video prepared, starts
 * progress, reports impression, creative-view and viewable events, then starts playback.
 */
package app.initialization.engine;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.hyprmx.android.sdk.activity.HyprMXVastViewController;

public final class VastPreparedListener implements MediaPlayer.OnPreparedListener {
    public final HyprMXVastViewController controller;
    public final VideoView videoView;

    public VastPreparedListener(HyprMXVastViewController hyprMXVastViewController, VideoView videoView) {
        controller = hyprMXVastViewController;
        this.videoView = videoView;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        controller.threadAssert().runningOnMainThread();
        controller.videoPrepared = true;
        controller.startProgress();
        controller.vastEvents.onImpression();
        controller.vastEvents.onCreativeView();
        controller.vastEvents.onViewable();
        controller.playVideo();
        // Unregistering itself means a later prepare of this VideoView does not report these
        // events or start progress again.
        videoView.setOnPreparedListener(null);
    }
}
