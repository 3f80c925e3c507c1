/*
 * Passes the video track's decoded output buffers and decoder failures straight to its
 * VideoTrackController, which queues each buffer and later shows or drops it through
 * releaseOutput. The codec work itself belongs to TrackDecoder and runs on the handler given here.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.elvovia.ad.internal.movie.partialcache.TrackDecoder;

import java.util.ArrayDeque;

/** Decodes the video track of the partial file onto the surface, for the VideoTrackController. */
public class VideoDecoder extends TrackDecoder {
    private final VideoTrackController controller;

    public VideoDecoder(final MediaFormat format, final Handler handler,
                        final VideoTrackController controller) {
        super(format, handler, new ArrayDeque<>());
        this.controller = controller;
    }

    @Override
    protected void onOutput(final int index, final MediaCodec.BufferInfo info) {
        controller.onFrame(index, info);
    }

    @Override
    protected void onDecoderError(final Exception e) {
        controller.onDecoderError(e);
    }
}
