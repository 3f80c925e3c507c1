/*
 * Environment names; ENVIRONMENT_NAME holds the same value as PRODUCTION.
 */
package com.ogury.analytics;

public class AppEnvironment {
    public static final String PRODUCTION = "prod";
    public static final String ENVIRONMENT_NAME = "prod";
}
