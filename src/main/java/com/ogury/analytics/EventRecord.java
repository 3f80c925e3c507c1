/*
 * Holds an event's code, label and four timestamps, and compares records by value. Two records are
 * equal when all six fields match, with labels compared null-safely, and hashCode hashes the same
 * fields so equal records behave alike in sets and maps.
 */
package com.ogury.analytics;

public class EventRecord {
    public int code;
    public String label;
    public long startTime;
    public long endTime;
    public long firstSeen;
    public long lastSeen;

    public EventRecord(int code, String label, long startTime, long endTime, long firstSeen, long lastSeen) {
        this.code = code;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof EventRecord)) return false;
        EventRecord evt = (EventRecord)other;

        return    evt.code        == code
                && java.util.Objects.equals(evt.label, label)
                && evt.startTime  == startTime
                && evt.endTime    == endTime
                && evt.firstSeen  == firstSeen
                && evt.lastSeen   == lastSeen;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(code, label, startTime, endTime, firstSeen, lastSeen);
    }

}
