package com.ogury.analytics;

/**
 * The upload notification: in mode 1 it is shown while requests run and removed timeout ms after
 * it was shown; the icon is loaded from iconUrl on the executor.
 */
public class NotificationConfig {

    public int mode;
    public long timeout;
    public String iconUrl;
    public String title;
    public String text;
    public TaskExecutor executor;

    /**
     * Every field stays public and mutable; nothing is checked, so a null executor or iconUrl is
     * stored as given.
     */
    public NotificationConfig(int mode, long timeout, String iconUrl, String title, String text, TaskExecutor executor) {
        this.mode = mode;
        this.timeout = timeout;
        this.iconUrl = iconUrl;
        this.title = title;
        this.text = text;
        this.executor = executor;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
