package com.ogury.analytics;

/**
 * How often the settings are fetched again, in minutes; 0 means not on a schedule.
 */
public class SettingsPolicy {

    /**
     * Minutes; the scheduler multiplies by 60000 to get ms.
     */
    public int interval;

    public SettingsPolicy(int interval) {
        this.interval = interval;
    }
}
