package app.asset.cache;

import android.webkit.JavascriptInterface;

/**
 * Every method here is callable from page JavaScript, and offers are keyed by an offerId string.
 */
public interface VastBridge {

    @JavascriptInterface
    void cacheVastAssetForOffer(String offerId, String assetUrl, boolean required);

    @JavascriptInterface
    void commitVastOffer(String offerId, String offerJson);

    @JavascriptInterface
    void onMraidOfferToPreload(String offerId, String url, long timeout, String params);

    @JavascriptInterface
    void preloadPortraitImage(String url, int width, int height, boolean required);

    @JavascriptInterface
    void preloadUIImage(String url, int width, int height, float scale, boolean required, int x, int y);

    @JavascriptInterface
    void removeVastOffer(String offerId);

    /**
     * This is the only method that returns a value, and it may throw InterruptedException.
     */
    @JavascriptInterface
    boolean resetVastCache() throws InterruptedException;

    @JavascriptInterface
    void retrieveVastOffer(String offerId);
}
