package com.elvovia.ad.internal.movie;

/** A video player that can start before its video has fully arrived. */
public interface Player {
    void prepare();

    void start();

    void release();

    /**
     * Both are in ms.
     */
    int getCurrentPosition();

    int getDuration();

    interface Listener {
        /** The first frame is shown and the player waits paused for start(). */
        void onPrepared(Player player);
    }
}
