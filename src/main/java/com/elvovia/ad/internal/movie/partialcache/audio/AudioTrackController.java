/*
 * Writes decoded PCM buffers to a 16-bit streaming AudioTrack, paced against the player's Clock.
 * prepare creates the track and starts the decoder at the clock's position. The first decoded
 * output moves PREPARING_ENABLED to PREPARED_ENABLED and tells the listener; play then starts the
 * track and writing. write takes buffers from outputQueue while they fall within LEAD_US of the
 * clock and reschedules itself for the next one, and pause and release cancel that. Work runs on
 * the controller's own HandlerThread; track access is synchronized because pause and release are
 * called from other threads.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.movie.Clock;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheContext;

/**
 * Plays the decoded audio on the device's audio output, a little ahead of the player's clock.
 * Its work runs on its own thread, where the AudioDecoder calls back too.
 */
public class AudioTrackController {
    public enum State {
        INIT_SOUND_TRACK_LESS,
        PLAYING_SOUND_TRACK_LESS,
        INIT_ENABLED,
        PREPARING_ENABLED,
        PREPARED_ENABLED,
        PLAYING_ENABLED,
        INIT_DISABLED,
        PLAYING_DISABLED
    }

    public interface Listener {
        void onAudioPrepared();

        void onAudioError(ErrorInfo errorInfo);
    }

    /** How far ahead of the clock audio is handed to the output. */
    private static final long LEAD_US = 200_000L;

    /**
     * Volatile because it is read and changed on the controller thread and on the threads that
     * call pause and release.
     */
    public volatile State state = State.INIT_SOUND_TRACK_LESS;

    public final Listener listener;

    public final HandlerThread handlerThread;

    public final AudioSampleBuffer audioBuffer;

    private final Handler handler;
    private final Clock clock;
    /**
     * A single Runnable instance, so that removeCallbacks can cancel a pending delayed write.
     */
    private final Runnable writeRunnable = this::write;
    private PartialCacheContext partialCache;
    private AudioTrack track;

    public AudioTrackController(final Listener listener, final AudioSampleBuffer audioBuffer,
                                final Clock clock) {
        this.listener = listener;
        this.audioBuffer = audioBuffer;
        this.clock = clock;
        handlerThread = new HandlerThread("AudioTrackController");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /** Starts decoding from the clock's position; the listener hears once audio is decoded. */
    public void prepare(final PartialCacheContext partialCache) {
        handler.post(() -> {
            final AudioDecoder decoder = partialCache.audioDecoder;
            // Without a decoder nothing is prepared, and the listener is not told.
            if (decoder == null) {
                return;
            }
            this.partialCache = partialCache;
            final MediaFormat format = decoder.format;
            final int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            final int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Any channel count other than 1 gets the stereo mask.
            final int channelMask = channels == 1
                    ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            synchronized (this) {
                // The buffer size is the platform minimum for this rate and layout; the track is
                // built under the same lock that pause and release take.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                        AudioFormat.ENCODING_PCM_16BIT,
                        AudioTrack.getMinBufferSize(sampleRate, channelMask,
                                AudioFormat.ENCODING_PCM_16BIT),
                        AudioTrack.MODE_STREAM);
            }
            try {
                // Decoding starts at the clock's position, with no surface because audio is not
                // rendered.
                decoder.start(partialCache, null, clock.getPositionUs());
            } catch (Exception e) {
                onDecoderError(e);
            }
        });
    }

    public void play(final PartialCacheContext partialCache) {
        handler.post(() -> {
            // Only a prepared track starts output; with sound disabled, only the state changes and
            // nothing is written.
            if (state == State.PREPARED_ENABLED) {
                state = State.PLAYING_ENABLED;
                synchronized (this) {
                    if (track != null) {
                        track.play();
                    }
                }
                // Writes at once whatever is already due, instead of waiting for the next decoder
                // output.
                write();
            } else if (state == State.INIT_DISABLED) {
                state = State.PLAYING_DISABLED;
            }
        });
    }

    public synchronized void pause() {
        // Drops any pending delayed write so that nothing reaches the track while it is paused.
        handler.removeCallbacks(writeRunnable);
        if (track != null && state == State.PLAYING_ENABLED) {
            track.pause();
            // Returning to PREPARED_ENABLED lets a later play() resume the same track.
            state = State.PREPARED_ENABLED;
        }
    }

    /** Releases the decoder and the audio output; the controller can take a new track after. */
    public synchronized void release(final PartialCacheContext partialCache) {
        handler.removeCallbacks(writeRunnable);
        if (partialCache.audioDecoder != null) {
            partialCache.audioDecoder.release();
            partialCache.audioDecoder = null;
        }
        if (track != null) {
            track.release();
            track = null;
        }
        state = State.INIT_SOUND_TRACK_LESS;
    }

    void onOutput(final AudioSampleBuffer.Output output) {
        // Queued before the state check, so the first output is written once playing starts.
        audioBuffer.outputQueue.add(output);
        if (state == State.PREPARING_ENABLED) {
            state = State.PREPARED_ENABLED;
            listener.onAudioPrepared();
        } else if (state == State.PLAYING_ENABLED) {
            write();
        }
    }

    void onDecoderError(final Exception e) {
        listener.onAudioError(new ErrorInfo(ErrorInfo.DECODER_FAILED, String.valueOf(e)));
    }

    /** Writes the decoded audio that is due; comes back when the next buffer is. */
    private synchronized void write() {
        // Clearing first keeps at most one delayed write pending.
        handler.removeCallbacks(writeRunnable);
        final PartialCacheContext cache = partialCache;
        while (state == State.PLAYING_ENABLED && track != null && cache != null
                && cache.audioDecoder != null) {
            final AudioSampleBuffer.Output output = audioBuffer.outputQueue.peek();
            if (output == null) {
                return;
            }
            // For example, a buffer at 1_500_000 µs with the clock at 1_000_000 µs is 500_000 µs
            // ahead. That exceeds the 200_000 lead, so write returns and runs again after (500_000
            // − 200_000) / 1000 + 1 = 301 ms.
            final long aheadUs = output.info.presentationTimeUs - clock.getPositionUs();
            // An end-of-stream buffer is taken at once, whatever its timestamp.
            if ((output.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && aheadUs > LEAD_US) {
                handler.postDelayed(writeRunnable, (aheadUs - LEAD_US) / 1000L + 1L);
                return;
            }
            // A buffer is removed only once it is due; one that is not yet due stays at the head
            // of the queue.
            audioBuffer.outputQueue.poll();
            // null means the decoder was released, and the buffer is then skipped without a write.
            final byte[] bytes = cache.audioDecoder.outputBytes(output.index, output.info);
            if (bytes != null && bytes.length > 0) {
                track.write(bytes, 0, bytes.length);
                audioBuffer.lastTimestampUs = output.info.presentationTimeUs;
            }
            // Returned unrendered, since the audio goes to the track and not to a surface.
            cache.audioDecoder.releaseOutput(output.index, false);
            if ((output.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // Marks the end in the shared buffer once the last buffer has been handled.
                audioBuffer.endOfStream = true;
            }
        }
    }
}
