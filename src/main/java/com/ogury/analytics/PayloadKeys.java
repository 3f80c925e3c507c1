/*
 * String constants for request header names, each prefixed with X-, that describe the SDK, app,
 * app version code, OS, device, locale, system info and advertising ID, plus two fixed values.
 */
package com.ogury.analytics;

public class PayloadKeys {
    public static final String SDK_NAME = "X-Sdk-Name";
    public static final String APP_VERSION = "X-App-Version";
    public static final String OS_VERSION = "X-Os-Version";
    public static final String APP_NAME = "X-App-Name";
    public static final String PACKAGE = "X-Package";
    public static final String ADVERTISING_ID = "X-Advertising-Id";
    public static final String PLATFORM = "X-Platform";
    public static final String SDK_VERSION = "X-Sdk-Version";
    public static final String SDK_BUILD = "X-Sdk-Build";
    public static final String DEVICE_TYPE = "X-Device-Type";
    public static final String LOCALE = "X-Locale";
    public static final String SYSTEM_INFO = "X-System-Info";
    public static final String APP_VERSION_CODE = "X-App-Version-Code";
    /**
     * Unlike the X- constants above, these two are plain values, not header names.
     */
    public static final String SDK_NAME_VALUE = "analytics";
    public static final String PLATFORM_NAME = "android";
}
