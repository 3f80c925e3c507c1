/*
 * Moves the player into ERROR, stops playback, releases audio and video decoding, stops the
 * loader, resets the shared audio buffer and clock, then posts an ErrorRunnable that hands the
 * stored ErrorInfo to the controller.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheContext;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioSampleBuffer;

public class ErrorHandler implements HandlerCallback {
    public final MoviePlayer player;

    public final ErrorInfo errorInfo;

    public ErrorHandler(final MoviePlayer player, final ErrorInfo errorInfo) {
        this.player = player;
        this.errorInfo = errorInfo;
    }

    @Override
    public void handle(final Object o) {
        // stop loading and playing
        final PartialCacheContext partialCache = (PartialCacheContext) o;
        // Once ERROR is set, later BufferedHandler and ReadyHandler messages skip onCacheUpdated.
        player.state = MoviePlayer.PlayerState.ERROR;
        player.stopPlayback();

        player.audioController.release(partialCache);
        if (partialCache.videoDecoder != null) {
            partialCache.videoDecoder.release();
            // Cleared so that no later step reuses the released decoder.
            partialCache.videoDecoder = null;
        }
        player.loader.stop();
        final AudioSampleBuffer audioBuffer = player.audioBuffer;
        // Both queues are emptied and the end-of-stream flag and timestamp reset, so the buffer
        // starts from zero if it is reused.
        audioBuffer.inputQueue.clear();
        audioBuffer.outputQueue.clear();
        audioBuffer.endOfStream = false;
        audioBuffer.lastTimestampUs = 0L;
        player.clock.reset();
        player.mainHandler.post(new ErrorRunnable(this));
    }
}
