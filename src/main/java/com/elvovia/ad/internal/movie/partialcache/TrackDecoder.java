package com.elvovia.ad.internal.movie.partialcache;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;

/**
 * Reads one track of the partial file and feeds it to the device's decoder. Samples that have not
 * arrived yet are fed when the cache grows (feed()); the codec calls back on the given handler.
 */
public abstract class TrackDecoder extends MediaCodec.Callback {
    public final MediaFormat format;
    private final Handler handler;
    /**
     * Input buffer indexes the codec has offered but this decoder has not yet filled.
     */
    private final Queue<Integer> freeInputs;
    private MediaCodec codec;
    private MediaExtractor extractor;
    private PartialCacheContext partialCache;
    private boolean inputDone;
    private boolean released;

    protected TrackDecoder(final MediaFormat format, final Handler handler,
                           final Queue<Integer> freeInputs) {
        this.format = format;
        this.handler = handler;
        this.freeInputs = freeInputs;
    }

    protected abstract void onOutput(int index, MediaCodec.BufferInfo info);

    protected abstract void onDecoderError(Exception e);

    /** Opens the partial file at startUs and starts decoding, onto surface for video. */
    public synchronized void start(final PartialCacheContext partialCache, final Surface surface,
                                   final long startUs) throws IOException {
        if (released) {
            return;
        }
        this.partialCache = partialCache;
        final String mime = format.getString(MediaFormat.KEY_MIME);
        extractor = new MediaExtractor();
        extractor.setDataSource(partialCache.file.getPath());
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            // Uses the first track whose MIME type matches the format.
            if (mime.equals(extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME))) {
                extractor.selectTrack(i);
                break;
            }
        }
        // Starts from the sync sample at or before startUs, so decoding begins on a keyframe.
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec = MediaCodec.createDecoderByType(mime);
        // Set before configure, as MediaCodec's asynchronous mode needs.
        codec.setCallback(this, handler);
        // surface is null for audio. For video, output buffers are rendered to it.
        codec.configure(format, surface, null, 0);
        codec.start();
    }

    /** Feeds the samples the partial file holds so far; called again as the cache grows. */
    public synchronized void feed() {
        while (!released && codec != null && !inputDone && !freeInputs.isEmpty()) {
            // Peeked, and only removed once used, so an index whose sample has not arrived waits
            // for the next feed().
            final int index = freeInputs.peek();
            // complete is read before the sample. If the read then finds no sample, the file was
            // already whole and the track has truly ended. Reading complete afterwards could send
            // end of stream while samples written in between were never read.
            final boolean complete = partialCache.complete;
            final ByteBuffer buffer = codec.getInputBuffer(index);
            final int size = extractor.readSampleData(buffer, 0);
            if (size >= 0) {
                codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                extractor.advance();
            } else if (complete) {
                codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputDone = true;
            } else {
                // the next sample has not been downloaded yet
                return;
            }
            freeInputs.poll();
        }
    }

    /** Hands an output buffer back to the codec, showing it on the surface if render. */
    public synchronized void releaseOutput(final int index, final boolean render) {
        // After release the codec is gone, and late calls are ignored.
        if (!released) {
            codec.releaseOutputBuffer(index, render);
        }
    }

    /** The bytes of an output buffer, or null once released. */
    public synchronized byte[] outputBytes(final int index, final MediaCodec.BufferInfo info) {
        if (released) {
            return null;
        }
        final ByteBuffer buffer = codec.getOutputBuffer(index);
        final byte[] bytes = new byte[info.size];
        // Copies info.size bytes from info.offset, so the codec buffer can be handed back right
        // after.
        buffer.position(info.offset);
        buffer.get(bytes);
        return bytes;
    }

    public synchronized void release() {
        if (released) {
            return;
        }
        // Set first so that callbacks still in flight return early.
        released = true;
        if (codec != null) {
            codec.stop();
            codec.release();
        }
        if (extractor != null) {
            extractor.release();
        }
        // Queued indexes belonged to the released codec.
        freeInputs.clear();
    }

    @Override
    public synchronized void onInputBufferAvailable(final MediaCodec codec, final int index) {
        if (!released) {
            // Each index the codec offers is filled at once if its sample is already in the file.
            freeInputs.add(index);
            feed();
        }
    }

    @Override
    public void onOutputBufferAvailable(final MediaCodec codec, final int index,
                                        final MediaCodec.BufferInfo info) {
        // onOutput runs outside this lock. AudioTrackController takes its own lock and then this
        // one in release() and write(), so calling out while holding this lock could deadlock.
        synchronized (this) {
            if (released) {
                return;
            }
        }
        onOutput(index, info);
    }

    @Override
    public void onError(final MediaCodec codec, final MediaCodec.CodecException e) {
        onDecoderError(e);
    }

    @Override
    public void onOutputFormatChanged(final MediaCodec codec, final MediaFormat format) {
    }
}
