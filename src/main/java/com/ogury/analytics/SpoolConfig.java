/*
 * Configuration of a file spool: its directory, executor, byte limit and keep-open flag, plus the
 * file name prefix and suffix.
 */
package com.ogury.analytics;

import java.io.File;

public class SpoolConfig {

    public File directory;
    public TaskExecutor executor;
    public long maxBytes;
    public boolean keepOpen;
    /**
     * SpoolTracker.scan takes up only files whose names start with prefix and end with suffix,
     * e.g. events-1.log.
     */
    public String prefix = "events-";
    public String suffix = ".log";

    public SpoolConfig(File directory, TaskExecutor executor, long maxBytes, boolean keepOpen) {
        this.directory = directory;
        this.executor = executor;
        this.maxBytes = maxBytes;
        this.keepOpen = keepOpen;
    }

    public File getDirectory() {
        return directory;
    }

    public TaskExecutor getExecutor() {
        return executor;
    }

    public long getMaxBytes() {
        return maxBytes;
    }
}
