package net.nend.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * The view that plays a native video ad inline.
 */
public class NendAdNativeMediaView extends FrameLayout {
    // True while the ad's video is shown by the full screen player instead of this view
    public boolean fullScreen = false;
    private final VideoView videoView;

    public NendAdNativeMediaView(Context context) {
        super(context);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads the video and moves it to the seek time (ms); playback errors go to the listener.
     */
    public void prepare(String videoPath, int seekTime, MediaPlayer.OnErrorListener errorListener) {
        // The error listener is set before the path, so errors while opening the file reach it.
        videoView.setOnErrorListener(errorListener);
        videoView.setVideoPath(videoPath);
        // VideoView keeps this seek until the file is prepared; 0 plays from the start.
        videoView.seekTo(seekTime);
    }
}
