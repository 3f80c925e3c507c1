/*
 * Drives a video that is still downloading through a chain of states, from WAITING_METADATA toward
 * PLAYING, COMPLETED or ERROR. Loader, decoder and controller callbacks arrive on their own
 * threads, and most are re-posted to the single player thread so that state changes there run in
 * order. Runnables meant for the listener go to the main handler. Cache updates first retry
 * reading the metadata until a video track appears, then feed the decoders. The steps are: the
 * surface comes in and the first frame is rendered; start() leaves PAUSE; the video and then the
 * audio prepare; the clock then starts. The prepare timer reports PREPARE_TIMEOUT unless
 * stopPlayback cancels it first.
 */
package com.elvovia.ad.internal.movie;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheContext;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheLoader;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioSampleBuffer;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioTrackController;
import com.elvovia.ad.internal.movie.partialcache.video.VideoTrackController;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a video while it downloads. The loader, the track controllers and the decoders report
 * to the player, which runs the handlers on its own thread with the partial cache; what the
 * listener is told is posted to the main handler.
 */
public class MoviePlayer implements Player, PartialCacheLoader.Listener,
        VideoTrackController.Listener, AudioTrackController.Listener {
    public enum PlayerState {
        WAITING_METADATA,
        REQUESTING_SURFACE_FOR_FIRST_FRAME,
        FIRST_FRAME_RENDERING,
        VIDEO_PREPARING,
        AUDIO_PREPARING,
        PLAYING,
        COMPLETED,
        PAUSE,
        ERROR
    }

    /**
     * Volatile because the loader, codec and main threads read it; each write in this class
     * happens in a runnable on the player thread.
     */
    public volatile PlayerState state = PlayerState.WAITING_METADATA;

    public final Player.Listener listener;

    public final Handler mainHandler;

    public final Clock clock = new Clock();

    public final AudioSampleBuffer audioBuffer = new AudioSampleBuffer();

    public final AudioTrackController audioController;

    public final VideoTrackController videoController;

    public final SurfaceController surfaceController = new SurfaceController(this);

    public final PartialCacheLoader loader;

    public final PartialCacheContext partialCache;

    /**
     * The timer runs on a daemon thread, so a pending timeout does not keep the process alive.
     */
    public final Timer prepareTimer = new Timer("MoviePlayer.prepare", true);

    /** Index of the video track in the file. */
    public int trackIndex = -1;

    /** Added to the cache's base position, in ms, where playing starts. */
    public long timeOffset;

    private final long prepareTimeoutMs;
    private final HandlerThread playerThread = new HandlerThread("MoviePlayer");
    private final Handler playerHandler;
    private long durationUs;

    public MoviePlayer(final String url, final PartialCacheContext partialCache,
                       final Player.Listener listener, final Handler mainHandler,
                       final long prepareTimeoutMs) {
        this.partialCache = partialCache;
        this.listener = listener;
        this.mainHandler = mainHandler;
        this.prepareTimeoutMs = prepareTimeoutMs;
        // The thread must be started before getLooper can hand back its looper for the handler.
        playerThread.start();
        playerHandler = new Handler(playerThread.getLooper());
        audioController = new AudioTrackController(this, audioBuffer, clock);
        videoController = new VideoTrackController(this, clock);
        loader = new PartialCacheLoader(url, partialCache, this);
    }

    /** Runs a handler on the player's thread with the partial cache. */
    private void post(final HandlerCallback callback) {
        // Every HandlerCallback receives the same partialCache, and running them all on one thread
        // keeps their reads and writes of it in order.
        playerHandler.post(() -> callback.handle(partialCache));
    }

    /** A cache update: reads the metadata once its header is in, else feeds the decoders. */
    public static void onCacheUpdated(final MoviePlayer player,
                                      final PartialCacheContext partialCache) {
        // Until the state leaves WAITING_METADATA, every cache update retries the metadata read on
        // the bytes downloaded so far.
        if (player.state == PlayerState.WAITING_METADATA) {
            player.readMetadata(partialCache);
            return;
        }
        // A decoder that does not exist yet is skipped, so early updates feed nothing.
        if (partialCache.videoDecoder != null) {
            partialCache.videoDecoder.feed();
        }
        if (partialCache.audioDecoder != null) {
            partialCache.audioDecoder.feed();
        }
    }

    private void readMetadata(final PartialCacheContext partialCache) {
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(partialCache.file.getPath());
            int videoTrack = -1;
            MediaFormat videoFormat = null;
            MediaFormat audioFormat = null;
            // The first video track and the first audio track are taken, and later tracks of the
            // same kind are ignored. The audio format stays null when there is no audio track.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (videoFormat == null && mime.startsWith("video/")) {
                    videoTrack = i;
                    videoFormat = format;
                } else if (audioFormat == null && mime.startsWith("audio/")) {
                    audioFormat = format;
                }
            }
            if (videoFormat != null) {
                // When the duration key is missing, durationUs is 0 and getDuration then reports 0
                // ms.
                durationUs = videoFormat.containsKey(MediaFormat.KEY_DURATION)
                        ? videoFormat.getLong(MediaFormat.KEY_DURATION) : 0L;
                // After this return, the finally block still releases the extractor.
                new MetaDataPreparedHandler(this, videoTrack, videoFormat, audioFormat)
                        .handle(partialCache);
                return;
            }
        } catch (IOException e) {
            // the header has not fully arrived yet
        } finally {
            extractor.release();
        }
        // Reached when no video track was found or the header failed to parse. While the download
        // goes on, this waits for the next update; only a complete file without video becomes
        // METADATA_NOT_FOUND.
        if (partialCache.complete) {
            onError(new ErrorInfo(ErrorInfo.METADATA_NOT_FOUND, "no video track"));
        }
    }

    /** Downloads the video and shows its first frame; the listener hears onPrepared. */
    @Override
    public void prepare() {
        // The timeout fires on the timer thread. onError re-posts it to the player thread, where
        // it is dropped once the state is ERROR.
        prepareTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onError(new ErrorInfo(ErrorInfo.PREPARE_TIMEOUT, "not prepared in time"));
            }
        }, prepareTimeoutMs);
        // The download starts after the timer is scheduled, so the timeout covers the whole time
        // from download to first frame.
        loader.start();
    }

    /** Plays from the first frame shown. */
    @Override
    public void start() {
        playerHandler.post(() -> {
            // Only a player that waits in PAUSE on its first frame moves on; start() in any other
            // state is ignored.
            if (state == PlayerState.PAUSE) {
                state = PlayerState.VIDEO_PREPARING;
                videoController.prepare(partialCache);
            }
        });
    }

    /** Stops everything and frees the decoders, the threads and the partial file. */
    @Override
    public void release() {
        // Posted so that it runs after any handlers already queued. Playback and the download stop
        // before the decoders are freed. The player thread quits last because this runnable runs
        // on it.
        playerHandler.post(() -> {
            stopPlayback();
            loader.stop();
            audioController.release(partialCache);
            if (partialCache.videoDecoder != null) {
                partialCache.videoDecoder.release();
                partialCache.videoDecoder = null;
            }
            // quitSafely lets messages that are already due run before each looper ends.
            videoController.handlerThread.quitSafely();
            audioController.handlerThread.quitSafely();
            partialCache.file.delete();
            playerThread.quitSafely();
        });
    }

    @Override
    public int getCurrentPosition() {
        // Clock microseconds become ms: 12_345_678 µs gives 12_345.
        return (int) (clock.getPositionUs() / 1000L);
    }

    @Override
    public int getDuration() {
        // For example, 30_000_000 µs gives 30_000 ms.
        return (int) (durationUs / 1000L);
    }

    /** Sets where playing starts, in ms. */
    public void startAt(final long positionMs) {
        // ms are scaled to µs for the clock (1_500 becomes 1_500_000), then the main thread is
        // told the new position.
        clock.seekTo(positionMs * 1000L);
        mainHandler.post(new PositionUpdateRunnable(this));
    }

    public void stopPlayback() {
        // Cancels a pending prepare timeout so it cannot report after playback has stopped.
        prepareTimer.cancel();
        clock.pause();
        videoController.pause(partialCache);
        audioController.pause();
    }

    /**
     * SurfaceController calls this from whichever thread sets or requests the surface. Posting it
     * lets only the first surface start the first frame; later ones find that the state has moved
     * on.
     */
    void onSurfaceReady(final Surface surface) {
        playerHandler.post(() -> {
            if (state == PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME) {
                state = PlayerState.FIRST_FRAME_RENDERING;
                videoController.renderFirstFrame(partialCache, surface);
            }
        });
    }

    /** Reports an error once: the first one tears the player down. */
    private void onError(final ErrorInfo errorInfo) {
        // Errors from the loader, the decoders, the timer and the audio arrive here from their own
        // threads. Checking on the player thread drops any that arrive once the state is ERROR.
        playerHandler.post(() -> {
            if (state != PlayerState.ERROR) {
                new ErrorHandler(this, errorInfo).handle(partialCache);
            }
        });
    }

    @Override
    public void onCacheReady(final PartialCacheContext partialCache) {
        // Loader-thread callbacks are turned into handlers that run on the player thread with the
        // partial cache.
        post(new ReadyHandler(this));
    }

    @Override
    public void onCacheBuffered(final PartialCacheContext partialCache) {
        post(new BufferedHandler(this));
    }

    @Override
    public void onCacheError(final ErrorInfo errorInfo) {
        onError(errorInfo);
    }

    @Override
    public void onVideoPrepared() {
        post(new VideoPreparedHandler(this));
    }

    @Override
    public void onVideoProgress() {
        // Progress skips the player thread and goes straight to the main handler.
        mainHandler.post(new ProgressRunnable(this));
    }

    @Override
    public void onVideoCompleted() {
        playerHandler.post(() -> {
            // Only a playing player completes; a completion that arrives after an error or a stop
            // is ignored.
            if (state == PlayerState.PLAYING) {
                state = PlayerState.COMPLETED;
                stopPlayback();
                mainHandler.post(new CompletionRunnable(this));
            }
        });
    }

    @Override
    public void onVideoError(final ErrorInfo errorInfo) {
        onError(errorInfo);
    }

    /** Audio is ready (or there is none to wait for): video and audio play on the clock. */
    @Override
    public void onAudioPrepared() {
        playerHandler.post(() -> {
            if (state == PlayerState.AUDIO_PREPARING) {
                // The clock starts before the controllers play, so both pace against a position
                // that is already running.
                state = PlayerState.PLAYING;
                clock.start();
                videoController.play(partialCache);
                audioController.play(partialCache);
                mainHandler.post(new PlayerStartRunnable(this));
            }
        });
    }

    @Override
    public void onAudioError(final ErrorInfo errorInfo) {
        onError(errorInfo);
    }
}
