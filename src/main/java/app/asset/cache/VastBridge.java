/*
 * Every method is marked @JavascriptInterface, so page JavaScript in a WebView can call it once an
 * implementation is registered as a JavaScript interface; the calls cache, preload, commit,
 * retrieve and remove offers and their assets.
 */
package app.asset.cache;

import android.webkit.JavascriptInterface;

public interface VastBridge {

    @JavascriptInterface
    void cacheVastAssetForOffer(String offerId, String assetUrl, boolean cancelExisting);

    @JavascriptInterface
    void commitVastOffer(String offerState, String offerId);

    @JavascriptInterface
    void onMraidOfferToPreload(String offerJson, String placementName, long placementId, String catalogFrameParams);

    @JavascriptInterface
    void preloadPortraitImage(String portraitUrl, int height, int width, boolean fillScreenWidth);

    @JavascriptInterface
    void preloadUIImage(String url, int height, int width, float scale, boolean tiled, int x, int y);

    @JavascriptInterface
    void removeVastOffer(String offerId);

    @JavascriptInterface
    boolean resetVastCache() throws InterruptedException;

    @JavascriptInterface
    void retrieveVastOffer(String offerJson);
}
