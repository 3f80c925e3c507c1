package com.elvovia.ad.internal.handler;

/** A step the player runs on its own thread, handed the player's partial cache. */
public interface HandlerCallback {
    /**
     * Runs on the player's thread, one handler at a time, through MoviePlayer.post.
     */
    void handle(Object o);
}
