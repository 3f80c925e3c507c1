/*
 * Forwards a PartialCacheContext that arrives through the handler callback to
 * MoviePlayer.onCacheUpdated, but drops the update when the player is already in ERROR, so a
 * failed player no longer reacts to cache changes.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheContext;

public class BufferedHandler implements HandlerCallback {
    public final MoviePlayer player;

    public BufferedHandler(final MoviePlayer player) {
        this.player = player;
    }

    @Override
    public void handle(final Object o) {
        PartialCacheContext partialCache = (PartialCacheContext) o;
        if (player.state != MoviePlayer.PlayerState.ERROR) {
            MoviePlayer.onCacheUpdated(player, partialCache);
        }
    }
}
