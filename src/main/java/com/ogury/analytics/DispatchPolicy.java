package com.ogury.analytics;

/**
 * How events are spooled: maxBytes above 0 rotates files past that size (one file per event
 * otherwise), keepOpen keeps the file open between writes, autoFlush sends new spool files at once.
 */
public class DispatchPolicy {

    public long maxBytes;
    public boolean keepOpen;
    public boolean autoFlush;

    public DispatchPolicy(long maxBytes, boolean keepOpen, boolean autoFlush) {
        this.maxBytes = maxBytes;
        this.keepOpen = keepOpen;
        this.autoFlush = autoFlush;
    }
}
