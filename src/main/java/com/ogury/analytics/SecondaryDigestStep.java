/*
 * Digests data as the hex string of its SHA-1 hash, via HashStep.hex.
 */
package com.ogury.analytics;

public class SecondaryDigestStep extends HashStep {
    @Override
    public String digest(byte[] data) {
        return hex("SHA-1", data);
    }
}
