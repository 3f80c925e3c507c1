/*
 * Digests data as the hex string of its SHA-256 hash, via HashStep.hex.
 */
package com.ogury.analytics;

public class PrimaryDigestStep extends HashStep {
    @Override
    public String digest(byte[] data) {
        return hex("SHA-256", data);
    }
}
