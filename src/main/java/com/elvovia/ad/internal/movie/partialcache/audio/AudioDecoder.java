/*
 * Binds the shared track decoding to the audio controller. Codec callbacks run on the given
 * looper, free input indices go into the AudioSampleBuffer's input queue, and each decoded buffer
 * and each error is handed to the controller.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.internal.movie.partialcache.TrackDecoder;

/** Decodes the audio track of the partial file for the AudioTrackController, on its looper. */
public class AudioDecoder extends TrackDecoder {
    private final AudioTrackController controller;

    public AudioDecoder(final MediaFormat format, final Looper looper,
                        final AudioTrackController controller) {
        // Passing the shared inputQueue makes the audio buffer's queue the decoder's list of free
        // codec inputs.
        super(format, new Handler(looper), controller.audioBuffer.inputQueue);
        this.controller = controller;
    }

    @Override
    protected void onOutput(final int index, final MediaCodec.BufferInfo info) {
        controller.onOutput(new AudioSampleBuffer.Output(index, info));
    }

    @Override
    protected void onDecoderError(final Exception e) {
        controller.onDecoderError(e);
    }
}
