package com.ogury.analytics;

public class EventConstants {
    public static final String cacheName = "analytics_spool";
    public static final String cacheFolder = "analytics_events";
}
