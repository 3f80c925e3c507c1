/*
 * Delivers the ErrorInfo held by an ErrorHandler to the player's listener, which must be an
 * AdPlayerController or the cast throws.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.AdPlayerController;

public class ErrorRunnable implements Runnable {
    public final ErrorHandler errorHandler;

    public ErrorRunnable(final ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void run() {
        ((AdPlayerController) errorHandler.player.listener).onPlayerError(errorHandler.errorInfo);
    }
}
