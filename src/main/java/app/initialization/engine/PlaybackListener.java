package app.initialization.engine;

/**
 * Starts page-ready timers, each telling its listener when its time is up, and cancels them.
 */
public interface PlaybackListener {
    void startTimer(long timeout, PageReadyTimeoutListener listener);
    void cancelTimers();
}
