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

    /**
     * Casts without checking, so a null or non-EventRecord argument throws instead of returning
     * false.
     */
    @Override
    public boolean equals(Object other) {
        EventRecord evt = (EventRecord)other;

        // A null label on the other record throws here, and hashCode is not overridden to match.
        return    evt.code        == code
                && evt.label.equals(label)
                && evt.startTime  == startTime
                && evt.endTime    == endTime
                && evt.firstSeen  == firstSeen
                && evt.lastSeen   == lastSeen;
    }

}
