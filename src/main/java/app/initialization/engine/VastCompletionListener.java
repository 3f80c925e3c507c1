/*
 * Media completion callback that marks the controller's video as completed and ends it with true,
 * at most once; the flag it sets also stops taps in VastClickListener from toggling playback.
 */
package app.initialization.engine;

import android.media.MediaPlayer;

import com.hyprmx.android.sdk.activity.HyprMXVastViewController;

public final class VastCompletionListener implements MediaPlayer.OnCompletionListener {
    public final HyprMXVastViewController controller;

    public VastCompletionListener(HyprMXVastViewController hyprMXVastViewController) {
        controller = hyprMXVastViewController;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // The videoCompleted check lets endVideo(true) run only on the first completion.
        if (!controller.videoCompleted) {
            controller.videoCompleted = true;
            controller.endVideo(true);
        }
    }
}
