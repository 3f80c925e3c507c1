package net.nend.android;

/**
 * A loaded native video ad; without a video only its fallback ad can be shown.
 */
public interface NendAdNativeVideo {
    boolean hasVideo();

    /**
     * May be null; BaseNativeAdConnector returns whatever its builder was given.
     */
    NendAdNative getFallbackAd();
}
