package com.ogury.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Fetches the settings again after the policy's interval.
 */
public class PolicyJobScheduler {

    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static final Runnable job = new Runnable() {
        @Override
        public void run() {
            SettingsController controller = SettingsController.instance;
            if (controller != null) controller.refresh();
        }
    };

    public static void schedule(Context context, SettingsPolicy policy, boolean replace) {
        if (replace) handler.removeCallbacks(job);
        if (policy.interval > 0) handler.postDelayed(job, policy.interval * 60000L);
    }
}
