/*
 * String constants naming the analytics thread group and the single, background and pool threads.
 */
package com.ogury.analytics;

public class ThreadNames {
    public static final String THREAD_GROUP = "analytics";
    public static final String SINGLE_THREAD = "single";
    public static final String BACKGROUND = "background";
    public static final String FIXED_POOL = "pool";
}
