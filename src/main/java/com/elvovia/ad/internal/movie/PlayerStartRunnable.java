/*
 * Tells the player's listener, cast to AdPlayerController, that this player has started, passing
 * the player itself.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.AdPlayerController;

public class PlayerStartRunnable implements Runnable {
    public final MoviePlayer player;

    public PlayerStartRunnable(final MoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((AdPlayerController) player.listener).onPlayerStarted(player);
    }
}
