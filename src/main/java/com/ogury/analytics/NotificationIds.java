/*
 * Notification id, plus the channel id, name and description, for the upload notification.
 */
package com.ogury.analytics;

public class NotificationIds {
    public static final int NOTIFICATION_ID = 1001;
    public static final String CHANNEL_ID = "analytics_upload";
    public static final String CHANNEL_NAME = "Uploads";
    public static final String CHANNEL_DESCRIPTION = "Shown while data is uploaded";
}
