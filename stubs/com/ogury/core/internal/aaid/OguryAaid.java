// Stand-in for the analytics core's advertising-id value, which is not available here.
package com.ogury.core.internal.aaid;

public class OguryAaid {

    private final String id;
    private final boolean adTrackingEnabled;

    public OguryAaid(String id, boolean adTrackingEnabled) {
        this.id = id;
        this.adTrackingEnabled = adTrackingEnabled;
    }

    public String getId() {
        return id;
    }

    public boolean isAdTrackingEnabled() {
        return adTrackingEnabled;
    }
}
