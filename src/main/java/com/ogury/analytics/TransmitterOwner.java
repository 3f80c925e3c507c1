package com.ogury.analytics;

public class TransmitterOwner implements BaseTransmitter.Marker {

    public final SpoolTracker spool;

    public TransmitterOwner(SpoolTracker spool) {
        this.spool = spool;
    }
}
