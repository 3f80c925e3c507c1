package net.nend.android;

/**
 * A plain native ad, the fallback a native video ad carries for when it has no video.
 */
public class NendAdNative {
}
