/*
 * Implements BaseTransmitter.Marker while holding the SpoolTracker it belongs to.
 */
package com.ogury.analytics;

public class TransmitterOwner implements BaseTransmitter.Marker {

    public final SpoolTracker tracker;

    public TransmitterOwner(SpoolTracker tracker) {
        this.tracker = tracker;
    }
}
