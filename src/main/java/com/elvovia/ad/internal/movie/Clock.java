/*
 * Keeps a media position that advances with uptime while started and freezes while paused.
 * MoviePlayer starts it on PLAYING and pauses it in stopPlayback, and the track controllers pace
 * their output against it.
 */
package com.elvovia.ad.internal.movie;

import android.os.SystemClock;

/** The player's media clock: the position in microseconds, running only while started. */
public class Clock {
    private long baseUs;
    private long startedAtMs = -1;

    public synchronized void start() {
        if (startedAtMs < 0) {
            startedAtMs = SystemClock.uptimeMillis();
        }
    }

    public synchronized void pause() {
        baseUs = getPositionUs();
        startedAtMs = -1;
    }

    public synchronized void seekTo(final long positionUs) {
        baseUs = positionUs;
        // Restarts the elapsed count so time run before the seek is not added to the new base.
        if (startedAtMs >= 0) {
            startedAtMs = SystemClock.uptimeMillis();
        }
    }

    public synchronized long getPositionUs() {
        // While running, elapsed uptime in ms is scaled to µs: a base of 2_000_000 started 500 ms
        // ago gives 2_500_000.
        return startedAtMs < 0 ? baseUs : baseUs + (SystemClock.uptimeMillis() - startedAtMs) * 1000L;
    }

    public synchronized void reset() {
        baseUs = 0L;
        startedAtMs = -1;
    }
}
