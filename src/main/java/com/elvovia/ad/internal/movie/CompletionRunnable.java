/*
 * Reports completion to the controller's event listener, passing the player's current position as
 * read when the runnable executes, not when it was created.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.AdPlayerController;

public class CompletionRunnable implements Runnable {
    public final MoviePlayer player;

    public CompletionRunnable(MoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        AdPlayerController controller = (AdPlayerController) player.listener;
        controller.eventListener.onComplete(player.getCurrentPosition());
    }
}
