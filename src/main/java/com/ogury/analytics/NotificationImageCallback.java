/*
 * Shows a notification once an icon bitmap has loaded, and records the show time on the shared
 * NotificationCanceller so that its timeout is measured from this moment. Context, title and text
 * come from the canceller and its config. On Android O and later a minimum-importance channel is
 * created or reused first. The notification is posted at the lowest importance under a fixed id,
 * so each new post replaces the one before. A failed bitmap load does nothing, so no notification
 * appears then.
 */
package com.ogury.analytics;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

public class NotificationImageCallback implements BitmapLoader.BitmapCallback {

    public final NotificationCanceller canceller;

    public NotificationImageCallback(NotificationCanceller canceller) {
        this.canceller = canceller;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // This is set before posting so that the canceller's remaining delay counts from the
        // moment of display.
        canceller.lastShownMillis = System.currentTimeMillis();

        final Context context = canceller.context;
        final int notificationId = NotificationIds.NOTIFICATION_ID;
        final String title = canceller.config.title;
        final String text = canceller.config.text;

        // The channel stays null below O. It is read only under the same version check further
        // down.
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = setupChannel(
                    context,
                    NotificationIds.CHANNEL_ID,
                    NotificationIds.CHANNEL_NAME,
                    NotificationIds.CHANNEL_DESCRIPTION);
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notification = new Notification.Builder(context);
        // A null or empty title or text leaves that field unset rather than showing a blank line.
        if (title != null && !title.isEmpty()) notification.setContentTitle(title);
        if (text != null && !text.isEmpty()) notification.setContentText(text);
        // From API 23 the bitmap becomes the small icon. Otherwise the system upload icon stays the
        // small icon, without which the system refuses to show the notification.
        notification.setSmallIcon(android.R.drawable.stat_sys_upload);
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notification.setSmallIcon(Icon.createWithBitmap(bitmap));
            } else {
                // Below API 23 a bitmap cannot be a small icon, so it is shown as the large icon
                // instead.
                notification.setLargeIcon(bitmap);
            }
        }
        // A non-ongoing notification can be dismissed by the user as well as by the canceller.
        notification.setOngoing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setCategory(Notification.CATEGORY_SERVICE);
            notification.setPriority(Notification.PRIORITY_MIN);
        }
        // On O and later a notification without a channel is not shown, so the channel id set here
        // is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(channel.getId());
        }
        // build() exists from Jelly Bean. Older versions use the deprecated getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationManager.notify(notificationId, notification.build());
        } else {
            //noinspection deprecation
            notificationManager.notify(notificationId, notification.getNotification());
        }
    }

    @Override
    public void onBitmapError(Exception error) {
    }

    /**
     * Reuses any existing channel with this id, so the name, description and importance apply only
     * when the channel is first created. The app cannot raise a channel's importance after
     * creation. Callers use the returned channel for its id.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel setupChannel(
            final Context context,
            final String channelId,
            final String channelName,
            final String channelDescription) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_MIN
            );
            channel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(channel);
        }

        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        return channel;
    }
}
