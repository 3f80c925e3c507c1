package com.ogury.analytics;

/**
 * Where and how a transmitter sends: the URL, the executor, and the app fields of the request
 * headers.
 */
public class TransmitterConfig {

    public String url;
    public TaskExecutor executor;
    public String appName;
    public String appVersion;
    /**
     * Integer code, while appName and appVersion are strings. All three feed the request headers.
     */
    public int versionCode;

    /**
     * Stored as given; nothing checks url or executor for null.
     */
    public TransmitterConfig(String url, TaskExecutor executor, String appName, String appVersion, int versionCode) {
        this.url = url;
        this.executor = executor;
        this.appName = appName;
        this.appVersion = appVersion;
        this.versionCode = versionCode;
    }

    public TaskExecutor getExecutor() {
        return executor;
    }
}
