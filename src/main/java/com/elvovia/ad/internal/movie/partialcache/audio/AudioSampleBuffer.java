package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaCodec;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The audio between decoder and audio output: the decoder's free input buffers, the decoded
 * buffers waiting to be played, whether the decoder has ended, and the last timestamp played.
 */
public class AudioSampleBuffer {
    public static class Output {
        public final int index;
        public final MediaCodec.BufferInfo info;

        public Output(final int index, final MediaCodec.BufferInfo info) {
            this.index = index;
            this.info = info;
        }
    }

    /**
     * Concurrent queues, because they are filled from codec callbacks and drained by feed() and
     * write().
     */
    public final Queue<Integer> inputQueue = new ConcurrentLinkedQueue<>();

    public final Queue<Output> outputQueue = new ConcurrentLinkedQueue<>();

    /**
     * Set once the end-of-stream buffer has been written.
     */
    public volatile boolean endOfStream;

    /**
     * Time in us of the last buffer that was written to the audio output.
     */
    public volatile long lastTimestampUs;

    public volatile boolean hasAudioTrack;
}
