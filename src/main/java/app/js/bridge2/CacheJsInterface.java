/*
 * Methods exposed to WebView JavaScript; the four get...Params methods return void and take a
 * callback string, so any result must go back another way, while getIsLowPowerEnabled returns its
 * answer directly.
 */
package app.js.bridge2;

import android.webkit.JavascriptInterface;

public interface CacheJsInterface {

    @JavascriptInterface
    void getTrackingParams(String placement, String trackingUrl, String callback);

    @JavascriptInterface
    void getErrorParams(String error, String callback);

    @JavascriptInterface
    void getCacheParams(String id, String placementName, String callback);

    @JavascriptInterface
    void getCatalogFrameParams(String placementName, String callback);

    @JavascriptInterface
    boolean getIsLowPowerEnabled();
}
