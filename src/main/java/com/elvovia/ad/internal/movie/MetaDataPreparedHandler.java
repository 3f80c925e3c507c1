/*
 * Runs once track metadata is known, and acts only while the player is still waiting for metadata;
 * in any other state the message changes nothing. On success it records the track index, stores a
 * new video decoder on the shared PartialCacheContext, requests a surface, and, if an audio format
 * exists, may also build an audio decoder. Each decoder is bound to the looper of its track
 * controller's handler thread. Playback then starts at the time offset plus the cache base
 * position.
 */
package com.elvovia.ad.internal.movie;

import android.media.MediaFormat;
import android.os.Handler;

import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheContext;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioTrackController;
import com.elvovia.ad.internal.movie.partialcache.video.VideoDecoder;
import com.elvovia.ad.internal.movie.partialcache.video.VideoTrackController;

public class MetaDataPreparedHandler implements HandlerCallback {
    public final MoviePlayer player;
    /**
     * Copied into player.trackIndex only when the state check passes.
     */
    public final int trackIndex;

    public final MediaFormat videoFormat;

    public final MediaFormat audioFormat;

    public MetaDataPreparedHandler(final MoviePlayer player,
                                   final int trackIndex,
                                   final MediaFormat videoFormat,
                                   final MediaFormat audioFormat) {
        this.player = player;
        this.trackIndex = trackIndex;
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
    }

    @Override
    public void handle(final Object o) {
        final PartialCacheContext partialCache = (PartialCacheContext) o;
        if (player.state == MoviePlayer.PlayerState.WAITING_METADATA) {
            player.trackIndex = trackIndex;
            // The state leaves WAITING_METADATA before the surface request, so a repeated metadata
            // message falls into the else branch.
            player.state = MoviePlayer.PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME;

            final VideoTrackController videoController = player.videoController;
            partialCache.videoDecoder = new VideoDecoder(videoFormat,
                    new Handler(videoController.handlerThread.getLooper()), videoController);

            player.surfaceController.requestSurface();

            // hasAudioTrack is set in both cases; a null audioFormat marks the stream as video
            // only.
            player.audioBuffer.hasAudioTrack = audioFormat != null;
            if (audioFormat != null) {
                final AudioTrackController audioController = player.audioController;
                // An audio decoder is built only from INIT_SOUND_TRACK_LESS, with the sound
                // setting choosing INIT_ENABLED or INIT_DISABLED; in any other audio state the
                // controller keeps its state and gets no decoder.
                if (audioController.state == AudioTrackController.State.INIT_SOUND_TRACK_LESS) {
                    audioController.state = partialCache.soundEnabled
                            ? AudioTrackController.State.INIT_ENABLED
                            : AudioTrackController.State.INIT_DISABLED;
                    partialCache.audioDecoder = new AudioDecoder(audioFormat,
                            audioController.handlerThread.getLooper(), audioController);
                }
            }

            // Example: a timeOffset of 2000 and a basePosition of 500 start playback at 2500, in
            // whatever unit startAt uses.
            player.startAt(player.timeOffset + partialCache.basePosition);
        } else {
            // the message is built but not logged
            String.format("onMetaDataPrepared unexpected state: %s", player.state.toString());
        }
    }
}
