package com.elvovia.ad.internal.movie;

import com.elvovia.ad.AdPlayerController;
import com.elvovia.ad.internal.ErrorInfo;

/**
 * Posted by ErrorHandler after teardown; the cast throws unless the player's listener is an
 * AdPlayerController.
 */
public class ErrorRunnable implements Runnable {
    public final ErrorHandler errorHandler;

    public ErrorRunnable(final ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void run() {
        Player.Listener listener = errorHandler.player.listener;
        final ErrorInfo errorInfo = errorHandler.errorInfo;
        ((AdPlayerController) listener).onPlayerError(errorInfo);
    }
}
