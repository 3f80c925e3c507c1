/*
 * Advances the player once video is prepared, with the outcome chosen by the player's state. In
 * FIRST_FRAME_RENDERING the first frame is held: video pauses, the state becomes PAUSE, the
 * prepare timer is cancelled and a PreparedRunnable is posted. In VIDEO_PREPARING the player moves
 * to AUDIO_PREPARING and the audio controller's state decides the next step. Any other state
 * changes nothing.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.handler.HandlerCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheContext;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioTrackController;

public class VideoPreparedHandler implements HandlerCallback {
    public final MoviePlayer player;

    public VideoPreparedHandler(final MoviePlayer player) {
        this.player = player;
    }

    @Override
    public void handle(final Object o) {
        final PartialCacheContext partialCache = (PartialCacheContext) o;
        final MoviePlayer.PlayerState state = player.state;
        if (state == MoviePlayer.PlayerState.FIRST_FRAME_RENDERING) {
            player.videoController.pause(partialCache);
            player.state = MoviePlayer.PlayerState.PAUSE;
            player.prepareTimer.cancel();
            player.mainHandler.post(new PreparedRunnable(player));
        } else if (state == MoviePlayer.PlayerState.VIDEO_PREPARING) {
            player.state = MoviePlayer.PlayerState.AUDIO_PREPARING;
            final AudioTrackController audioController = player.audioController;
            // With no sound track, or with sound disabled, audio is marked as playing and
            // onAudioPrepared fires at once; only INIT_ENABLED starts a real audio prepare on the
            // cache context. Other audio states leave the controller untouched.
            switch (audioController.state) {
                case INIT_SOUND_TRACK_LESS:
                    audioController.state = AudioTrackController.State.PLAYING_SOUND_TRACK_LESS;
                    audioController.listener.onAudioPrepared();
                    break;
                case INIT_ENABLED:
                    audioController.state = AudioTrackController.State.PREPARING_ENABLED;
                    audioController.prepare(partialCache);
                    break;
                case INIT_DISABLED:
                    audioController.state = AudioTrackController.State.PLAYING_DISABLED;
                    audioController.listener.onAudioPrepared();
                    break;
                default:
                    break;
            }
        } else {
            // the message is built but not logged
            String.format("onVideoPlayerReady unexpected state: %s", state);
        }
    }
}
