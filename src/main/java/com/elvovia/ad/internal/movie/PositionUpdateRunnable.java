/*
 * Sends the player's current position, read when the runnable executes, to the controller's event
 * listener as a position update; the listener must be an AdPlayerController.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.AdPlayerController;

public class PositionUpdateRunnable implements Runnable {
    public final MoviePlayer player;

    public PositionUpdateRunnable(MoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        AdPlayerController controller = (AdPlayerController) player.listener;
        controller.eventListener.onPositionUpdated(player.getCurrentPosition());
    }
}
