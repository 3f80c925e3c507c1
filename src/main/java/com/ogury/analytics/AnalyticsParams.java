/*
 * Fills an ordered map with the device, app and SDK fields that describe this install, for use as
 * request parameters. The constructor stores a context, an app name, an app version and an integer
 * build number kept as its decimal text. addParams then writes thirteen entries, mixing those
 * stored values with constants and with values read at call time from system properties, the
 * context, device stats and network state. Because the map is a LinkedHashMap, entries keep this
 * insertion order, and a key that is already present keeps its position but takes the new value.
 */
package com.ogury.analytics;

import android.content.Context;

import java.util.LinkedHashMap;

public class AnalyticsParams extends RequestParams {

    public static final String sdkNameKey = PayloadKeys.SDK_NAME;
    public static final String appVersionKey = PayloadKeys.APP_VERSION;
    public static final String osVersionKey = PayloadKeys.OS_VERSION;
    public static final String appNameKey = PayloadKeys.APP_NAME;
    public static final String packageKey = PayloadKeys.PACKAGE;
    public static final String advertisingIdKey = PayloadKeys.ADVERTISING_ID;
    public static final String platformKey = PayloadKeys.PLATFORM;
    public static final String sdkVersionKey = PayloadKeys.SDK_VERSION;
    public static final String sdkBuildKey = PayloadKeys.SDK_BUILD;
    public static final String deviceTypeKey = PayloadKeys.DEVICE_TYPE;
    public static final String localeKey = PayloadKeys.LOCALE;
    public static final String systemInfoKey = PayloadKeys.SYSTEM_INFO;
    public static final String appVersionCodeKey = PayloadKeys.APP_VERSION_CODE;

    public static final String sdkName = PayloadKeys.SDK_NAME_VALUE;
    public static final String platformName = PayloadKeys.PLATFORM_NAME;

    public Context context;
    public String appName;
    public String appVersion;
    public String versionCode;

    public AnalyticsParams(Context context, String appName, String appVersion, int versionCode) {
        this.context = context;
        this.appName = appName;
        this.appVersion = appVersion;
        // For example, 42 is stored as "42". It is sent under the SDK build key, not under the app
        // version code key.
        this.versionCode = String.valueOf(versionCode);
    }

    @Override
    public void addParams(LinkedHashMap<String, String> values) {
        values.put(sdkNameKey, sdkName);
        // System.getProperty returns null when the property is absent, and LinkedHashMap accepts
        // that null as the value.
        values.put(osVersionKey, System.getProperty(NetworkUtils.OS_VERSION_PROPERTY));
        values.put(appVersionKey, appVersion);
        values.put(appNameKey, appName);
        values.put(packageKey, context.getPackageName());
        values.put(advertisingIdKey, IoUtils.getAdvertisingId(context));
        values.put(platformKey, platformName);
        values.put(sdkVersionKey, "5.0.7");
        values.put(sdkBuildKey,  versionCode);
        values.put(deviceTypeKey, String.valueOf(DeviceStats.getDeviceType()));
        values.put(localeKey, DeviceStats.getLocale());
        values.put(systemInfoKey, NetworkUtils.getNetworkDescription(context));
        // This value is read from the context on every call, separately from the build number
        // given to the constructor, so the two keys can differ.
        values.put(appVersionCodeKey, String.valueOf(IoUtils.getVersionCode(context)));
    }
}
