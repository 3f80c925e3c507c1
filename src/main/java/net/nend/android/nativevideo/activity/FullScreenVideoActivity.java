/*
 * Runs a full screen player for a native video ad from intent extras, and reports clicks,
 * progress, stops, errors and its own closing back through the ResultReceiver as coded bundles.
 * The seek time is the state that carries across the lifecycle: it starts from the extra, is saved
 * in onPause, reset to zero on completion and restored in onResume. A main-looper handler reposts
 * the progress runnable each second while the activity is resumed, and onPause removes it.
 */
package net.nend.android.nativevideo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays a native video ad in full screen from the seek time it is given, and answers through the
 * ResultReceiver: 1 close, 2 click (click_url), 3 information, 10 re-prepare the inline view,
 * 11 progress (totalMsec, remainingMsec), 12 stop (isCompletion), 13 error (errorCode, errorMessage).
 */
public class FullScreenVideoActivity extends Activity {
    public static final String EXTRA_RESULT_RECEIVER = "resultReceiver";
    public static final String EXTRA_VIDEO_PATH = "videoPath";
    public static final String EXTRA_SEEK_TIME = "seekTime";
    public static final String EXTRA_CLICK_URL = "clickUrl";
    private static final int PROGRESS_INTERVAL_MSEC = 1000;

    /**
     * Bound to the main looper, so the progress runnable reads the VideoView on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ResultReceiver resultReceiver;
    private VideoView videoView;
    private int seekTime;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // Progress is reported only while playing, but the runnable keeps rescheduling itself
            // until onPause removes it; for example duration 30000 and position 12000 give
            // remainingMsec 18000.
            if (videoView.isPlaying()) {
                Bundle data = new Bundle();
                data.putInt("totalMsec", videoView.getDuration());
                data.putInt("remainingMsec", videoView.getDuration() - videoView.getCurrentPosition());
                send(11, data);
            }
            handler.postDelayed(this, PROGRESS_INTERVAL_MSEC);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null; send then drops every result.
        resultReceiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        // Defaults to 0, so without the extra playback starts at the beginning.
        seekTime = getIntent().getIntExtra(EXTRA_SEEK_TIME, 0);
        final String clickUrl = getIntent().getStringExtra(EXTRA_CLICK_URL);

        FrameLayout layout = new FrameLayout(this);
        videoView = new VideoView(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        Button closeButton = new Button(this);
        closeButton.setText("Close");
        layout.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        Button informationButton = new Button(this);
        informationButton.setText("i");
        layout.addView(informationButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        setContentView(layout);

        videoView.setOnClickListener(v -> {
            Bundle data = new Bundle();
            data.putString("click_url", clickUrl);
            send(2, data);
        });
        informationButton.setOnClickListener(v -> send(3, new Bundle()));
        // Closing only finishes; the results for closing go out from onDestroy.
        closeButton.setOnClickListener(v -> finish());
        videoView.setOnCompletionListener(mp -> {
            // Reset so a later resume starts from the beginning rather than from the end.
            seekTime = 0;
            Bundle data = new Bundle();
            data.putBoolean("isCompletion", true);
            send(12, data);
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            Bundle data = new Bundle();
            data.putInt("errorCode", what);
            data.putString("errorMessage", "Failed to play the video (" + extra + ")");
            send(13, data);
            // Returning true marks the error handled, so VideoView shows no dialog of its own;
            // finishing then makes onDestroy send 10 and 1 after this 13.
            finish();
            return true;
        });
        videoView.setVideoPath(getIntent().getStringExtra(EXTRA_VIDEO_PATH));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first start and after each pause, so the position saved in onPause is where
        // playback continues.
        videoView.seekTo(seekTime);
        videoView.start();
        // Reports progress at once, then every PROGRESS_INTERVAL_MSEC.
        handler.post(progress);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed first so no progress result follows the stop result.
        handler.removeCallbacks(progress);
        // A pause after completion or before playback has begun sends no stop, because the view is
        // not playing.
        if (videoView.isPlaying()) {
            seekTime = videoView.getCurrentPosition();
            videoView.pause();
            Bundle data = new Bundle();
            data.putBoolean("isCompletion", false);
            send(12, data);
        }
    }

    /**
     * Leaving the full screen hands the video back: the inline view prepares again, then closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        send(10, new Bundle());
        send(1, new Bundle());
    }

    private void send(int resultCode, Bundle data) {
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, data);
        }
    }
}
