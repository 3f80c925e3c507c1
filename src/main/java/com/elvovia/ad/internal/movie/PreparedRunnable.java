package com.elvovia.ad.internal.movie;

/** Posted by VideoPreparedHandler once the first frame is shown. */
public class PreparedRunnable implements Runnable {
    public final MoviePlayer player;

    public PreparedRunnable(final MoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        // The listener gets the MoviePlayer itself, which it can start.
        player.listener.onPrepared(player);
    }
}
