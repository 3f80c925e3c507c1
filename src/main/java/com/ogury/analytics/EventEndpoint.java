package com.ogury.analytics;

/**
 * kind 1: events are sent right away; kind 0: events are stored and sent from the spool.
 */
public class EventEndpoint {

    public int id;
    public int kind;

    public EventEndpoint(int id, int kind) {
        this.id = id;
        this.kind = kind;
    }
}
