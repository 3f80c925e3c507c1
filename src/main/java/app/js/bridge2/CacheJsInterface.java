package app.js.bridge2;

import android.webkit.JavascriptInterface;

/**
 * Page JavaScript can call these methods; arguments arrive as strings, and some take a callback
 * string.
 */
public interface CacheJsInterface {

    @JavascriptInterface
    void getTrackingParams(String id, String data, String callback);

    @JavascriptInterface
    void getErrorParams(String id, String data);

    @JavascriptInterface
    void getCacheParams(String id, String data, String callback);

    @JavascriptInterface
    void getCatalogFrameParams(String id, String data);

    @JavascriptInterface
    boolean getIsLowPowerEnabled();
}
