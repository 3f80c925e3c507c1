package com.ogury.analytics;

/**
 * An event as the app tracks it: its payload and the id of the endpoint it goes to.
 */
public class Event {

    public String payload;
    public int endpointId;

    public Event(String payload, int endpointId) {
        this.payload = payload;
        this.endpointId = endpointId;
    }
}
