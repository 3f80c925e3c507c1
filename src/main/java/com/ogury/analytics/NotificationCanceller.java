/*
 * Removes the notification once a configured timeout has passed since it was shown, using a
 * main-looper Handler to check again later. lastShownMillis is set by whatever shows the
 * notification. pendingCount counts outstanding scheduleCancel calls: each call decrements it, and
 * only the call that brings it to zero acts, adding one back when it reschedules itself.
 * Construction fails unless the config exists and has an icon URL.
 */
package com.ogury.analytics;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NotificationCanceller {

    public Context context;
    public Handler handler;
    public NotificationConfig config;
    public long lastShownMillis;
    public int pendingCount;

    public NotificationCanceller(Context context, NotificationConfig config) throws InvalidConfigException {
        if (config == null) throw new InvalidConfigException();
        if (config.getIconUrl() == null) throw new InvalidConfigException();

        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.config = config;
        pendingCount = 0;
    }

    /**
     * Example with timeout 5000, shown at 1000, called at 3000 with pendingCount 1: the count
     * drops to 0, delay = 5000 - 2000 = 3000, the count returns to 1 and a recheck is posted. At
     * 6000 the delay is 0, so the notification is cancelled.
     */
    public void scheduleCancel() {
        pendingCount -= 1;
        // mode 1: the notification is removed once its timeout has passed since it was shown
        if (config != null && config.mode == 1) {
            if (pendingCount == 0) {
                long delay = config.timeout - (System.currentTimeMillis() - lastShownMillis);
                // A delay of zero or less means the timeout has passed, so the notification is
                // cancelled now and no recheck is posted.
                if (delay <= 0) {
                    NotificationManager manager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(NotificationIds.NOTIFICATION_ID);
                    return;
                }
                pendingCount += 1;
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleCancel();
                    }
                }, delay);
            }
        }
    }
}
