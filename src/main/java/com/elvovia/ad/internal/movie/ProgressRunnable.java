/*
 * Reports progress to the controller's event listener using the player's current position at
 * execution time; player.listener is cast to AdPlayerController.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.AdPlayerController;

public class ProgressRunnable implements Runnable {
    public final MoviePlayer player;

    public ProgressRunnable(MoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        AdPlayerController controller = (AdPlayerController) player.listener;
        controller.eventListener.onProgress(player.getCurrentPosition());
    }
}
