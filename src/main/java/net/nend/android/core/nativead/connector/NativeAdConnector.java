package net.nend.android.core.nativead.connector;

import net.nend.android.NendAdNative;
import net.nend.android.internal.connectors.NendNativeAdConnector;

/**
 * Connects a plain native ad, such as the fallback of a native video ad.
 */
public class NativeAdConnector implements NendNativeAdConnector {
    private final NendAdNative ad;

    /**
     * Keeps the given ad without checking it for null.
     */
    public NativeAdConnector(NendAdNative ad) {
        this.ad = ad;
    }
}
