package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.movie.MoviePlayer;
import com.elvovia.ad.internal.movie.Player;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheContext;

import java.io.File;

/**
 * Plays a video ad from its URL while it downloads, on the surface the app's view hands in, and
 * tells the event listener on the main thread how it goes. Positions are in ms.
 */
public class AdPlayerController implements Player.Listener {
    public interface EventListener {
        void onPrepared(int durationMs);

        void onStarted();

        void onProgress(int positionMs);

        void onPositionUpdated(int positionMs);

        void onComplete(int positionMs);

        void onError(ErrorInfo errorInfo);
    }

    private static final long PREPARE_TIMEOUT_MS = 15_000L;

    public final EventListener eventListener;

    final MoviePlayer player;

    public AdPlayerController(final Context context, final String videoUrl,
                              final boolean soundEnabled, final EventListener eventListener) {
        this.eventListener = eventListener;
        final PartialCacheContext partialCache = new PartialCacheContext(new File(
                context.getCacheDir(), "movie-" + Integer.toHexString(videoUrl.hashCode())));
        partialCache.soundEnabled = soundEnabled;
        // Events are posted to a main-looper handler. If the first frame is not ready within
        // PREPARE_TIMEOUT_MS (15 s), the player reports PREPARE_TIMEOUT.
        player = new MoviePlayer(videoUrl, partialCache, this,
                new Handler(Looper.getMainLooper()), PREPARE_TIMEOUT_MS);
    }

    public void setSurface(final Surface surface) {
        player.surfaceController.setSurface(surface);
    }

    /** Starts the download; the video plays as soon as its first frame is shown. */
    public void play() {
        player.prepare();
    }

    public void release() {
        player.release();
    }

    @Override
    public void onPrepared(final Player player) {
        // The first frame is on screen. Starting right away is why play() alone plays the video.
        eventListener.onPrepared(player.getDuration());
        player.start();
    }

    public void onPlayerStarted(final MoviePlayer player) {
        eventListener.onStarted();
    }

    public void onPlayerError(final ErrorInfo errorInfo) {
        eventListener.onError(errorInfo);
    }
}
