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
        // The V check lets j(true) run only on the first completion while V stays true.
        if (!controller.V) {
            controller.V = true;
            controller.j(true);
        }
    }
}
