/*
 * Holds one payload to spool together with its executor, a close-on-failure flag and the
 * completion to notify.
 */
package com.ogury.analytics;

public class SpoolItem {

    public byte[] payload;
    public TaskExecutor executor;
    public boolean closeOnFail;
    public WriteCompletion completion;

    public SpoolItem(byte[] payload, TaskExecutor executor, boolean closeOnFail, WriteCompletion completion) {
        this.payload = payload;
        this.executor = executor;
        this.closeOnFail = closeOnFail;
        this.completion = completion;
    }
}
