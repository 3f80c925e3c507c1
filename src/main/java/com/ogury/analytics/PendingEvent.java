/*
 * Value holder for one queued event: its timestamp, its payload string and the id of its endpoint.
 */
package com.ogury.analytics;

public class PendingEvent {

    public long timestamp;
    public String payload;
    public int endpointId;

    public PendingEvent(long timestamp, String payload, int endpointId) {
        this.timestamp = timestamp;
        this.payload = payload;
        this.endpointId = endpointId;
    }
}
