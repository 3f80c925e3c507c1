package app.initialization.engine;

/**
 * Receives playback position updates and a notice when playback has finished.
 */
public interface PlaybackListener {
    void onProgress(long position, PageReadyTimeoutListener progress);
    void onFinished();
}
