package com.ogury.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Fetches the settings again every interval of the policy, until it is replaced or the interval is 0.
 */
public class PolicyJobScheduler {

    public static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shared by every schedule call; job reads it each run, so a new interval applies from the
     * next post.
     */
    private static long delay;

    public static final Runnable job = new Runnable() {
        @Override
        public void run() {
            SettingsController controller = SettingsController.instance;
            if (controller != null) controller.refresh();
            if (delay > 0) handler.postDelayed(this, delay);
        }
    };

    public static void schedule(Context context, SettingsPolicy policy, boolean replace) {
        // Without replace, an earlier post stays queued and two chains run.
        if (replace) handler.removeCallbacks(job);
        // Minutes to ms, e.g. 15 gives 900000; the long literal keeps the product out of int
        // range.
        delay = policy.interval * 60000L;
        if (delay > 0) handler.postDelayed(job, delay);
    }
}
