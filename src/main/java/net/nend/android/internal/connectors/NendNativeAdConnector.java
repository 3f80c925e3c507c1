package net.nend.android.internal.connectors;

/**
 * A connector for a plain native ad (see NativeAdConnector).
 */
public interface NendNativeAdConnector {
}
