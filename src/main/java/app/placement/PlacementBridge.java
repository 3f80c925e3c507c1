/*
 * Looks up placements by name or as a set, dispatches events, and takes four JavaScript-callable
 * reports keyed by placement name: load success with availability, load failure with an error,
 * expiry and clearing.
 */
package app.placement;

import android.webkit.JavascriptInterface;

import com.hyprmx.android.sdk.placement.Placement;

import java.util.Set;

import org.json.JSONException;

public interface PlacementBridge {

    void dispatchEvent(String placementName);

    /**
     * Declares JSONException for a placements string that does not parse as JSON.
     */
    void dispatchEventWithPayload(String placementsJsonString, PresentationOptions.PlacementDelegate placementDelegate) throws JSONException;

    Placement getPlacement(String name);

    Set<PresentationOptions> getPlacements();

    @JavascriptInterface
    void onAdCleared(String placementName);

    @JavascriptInterface
    void onAdExpired(String placementName);

    @JavascriptInterface
    void onLoadAdFailure(String placementName, String error);

    @JavascriptInterface
    void onLoadAdSuccess(String placementName, boolean adAvailable);
}
