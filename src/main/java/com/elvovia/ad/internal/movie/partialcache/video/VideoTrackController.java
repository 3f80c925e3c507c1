package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.movie.Clock;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheContext;

import java.util.ArrayDeque;

/**
 * Shows the decoded frames on the surface, each when the player's clock reaches its time. Its
 * work runs on its own thread, where the VideoDecoder calls back too.
 */
public class VideoTrackController {
    public interface Listener {
        /** The first frame is shown, or the track is ready to play on. */
        void onVideoPrepared();

        /** A frame was shown while playing. */
        void onVideoProgress();

        void onVideoCompleted();

        void onVideoError(ErrorInfo errorInfo);
    }

    private static final class Frame {
        final int index;
        final MediaCodec.BufferInfo info;

        Frame(final int index, final MediaCodec.BufferInfo info) {
            this.index = index;
            this.info = info;
        }
    }

    public final HandlerThread handlerThread;

    private final Listener listener;
    private final Handler handler;
    private final Clock clock;
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();
    /**
     * A single Runnable instance, so removeCallbacks can cancel the render that postDelayed
     * scheduled.
     */
    private final Runnable renderRunnable = this::render;
    private PartialCacheContext partialCache;
    private long startUs;
    private boolean firstFrameShown;
    private boolean playing;

    public VideoTrackController(final Listener listener, final Clock clock) {
        this.listener = listener;
        this.clock = clock;
        handlerThread = new HandlerThread("VideoTrackController");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /** Starts decoding onto the surface from the clock's position and shows the first frame. */
    public void renderFirstFrame(final PartialCacheContext partialCache, final Surface surface) {
        // Posted so that this state is touched only on the controller's thread, where the
        // decoder's callbacks also run.
        handler.post(() -> {
            final VideoDecoder decoder = partialCache.videoDecoder;
            // With no decoder in the context, nothing starts and no first frame is ever shown.
            if (decoder == null) {
                return;
            }
            this.partialCache = partialCache;
            // Frames timed before this position are decoded but dropped, so the first frame shown
            // is at or after it.
            startUs = clock.getPositionUs();
            try {
                decoder.start(partialCache, surface, startUs);
            } catch (Exception e) {
                onDecoderError(e);
            }
        });
    }

    /** After the first frame the next ones are already decoding: ready to play at once. */
    public void prepare(final PartialCacheContext partialCache) {
        handler.post(listener::onVideoPrepared);
    }

    public void play(final PartialCacheContext partialCache) {
        handler.post(() -> {
            playing = true;
            render();
        });
    }

    public void pause(final PartialCacheContext partialCache) {
        handler.post(() -> {
            playing = false;
            // Drops a render that is waiting for the next frame's time. Play calls render again.
            handler.removeCallbacks(renderRunnable);
        });
    }

    void onFrame(final int index, final MediaCodec.BufferInfo info) {
        frames.add(new Frame(index, info));
        render();
    }

    void onDecoderError(final Exception e) {
        listener.onVideoError(new ErrorInfo(ErrorInfo.DECODER_FAILED, String.valueOf(e)));
    }

    /** Shows the frames that are due; comes back when the next one is. */
    private void render() {
        // Only one render is ever pending: each call replaces the one that was scheduled.
        handler.removeCallbacks(renderRunnable);
        while (!frames.isEmpty()) {
            final VideoDecoder decoder = partialCache == null ? null : partialCache.videoDecoder;
            if (decoder == null) {
                // released by the player
                frames.clear();
                return;
            }
            final Frame frame = frames.peek();
            final boolean end = (frame.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (!firstFrameShown) {
                // End of stream before any frame was shown: the end stays queued and prepared is
                // not reported.
                if (end) {
                    return;
                }
                frames.poll();
                // frames before the start position, from the sync frame before it, are skipped
                final boolean show = frame.info.presentationTimeUs >= startUs;
                decoder.releaseOutput(frame.index, show);
                if (show) {
                    firstFrameShown = true;
                    listener.onVideoPrepared();
                }
                continue;
            }
            // While paused, frames wait in the queue and keep their output buffers.
            if (!playing) {
                return;
            }
            // the end comes when the last frame's time is over, at the track's duration
            final long dueUs = end && decoder.format.containsKey(MediaFormat.KEY_DURATION)
                    ? decoder.format.getLong(MediaFormat.KEY_DURATION)
                    : frame.info.presentationTimeUs;
            final long aheadUs = dueUs - clock.getPositionUs();
            if (aheadUs > 0L) {
                // Converts microseconds to milliseconds, plus 1 so the wake-up does not come
                // early. For example, 2500 µs ahead waits 2 + 1 = 3 ms.
                handler.postDelayed(renderRunnable, aheadUs / 1000L + 1L);
                return;
            }
            frames.poll();
            // The end-of-stream buffer is released without being shown.
            decoder.releaseOutput(frame.index, !end);
            if (end) {
                listener.onVideoCompleted();
            } else {
                listener.onVideoProgress();
            }
        }
    }
}
