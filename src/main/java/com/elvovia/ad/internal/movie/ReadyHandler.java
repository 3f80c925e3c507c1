/*
 * Passes the PartialCacheContext carried by a ready message to MoviePlayer.onCacheUpdated, but
 * only while the player is not in ERROR; after an error the message is ignored.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheContext;

public class ReadyHandler implements HandlerCallback {
    public final MoviePlayer player;

    public ReadyHandler(final MoviePlayer player) {
        this.player = player;
    }

    @Override
    public void handle(final Object o) {
        final PartialCacheContext partialCache = (PartialCacheContext) o;
        if (player.state != MoviePlayer.PlayerState.ERROR) {
            MoviePlayer.onCacheUpdated(player, partialCache);
        }
    }
}
