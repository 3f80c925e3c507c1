package com.ogury.analytics;

public class NetworkStrings {
    /**
     * Both placeholders are the same literal, so callers cannot tell them apart by value.
     */
    public static final String NO_NAME = "none";
    public static final String NO_TYPE = "none";
    // read as a system property key for the OS version
    public static final String OS_VERSION = "os.version";
}
