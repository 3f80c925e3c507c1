/*
 * Tracks one entry's send status and its retry count.
 */
package com.ogury.analytics;

/**
 * status 1: to be sent or in flight, 3: failed.
 */
public class EntryState {

    public static final int MAX_RETRIES = 3;

    public int status;
    public int retries;

    public EntryState(int status, int retries) {
        this.status = status;
        this.retries = retries;
    }

    public boolean canRetry() {
        return retries < MAX_RETRIES;
    }

    /**
     * Counts a retry and marks the entry to be sent again; starting from zero, three calls make
     * canRetry false.
     */
    public void retry() {
        retries++;
        status = 1;
    }
}
