package com.ogury.analytics;

/**
 * The plain step: the bytes pass unchanged.
 */
public class DefaultByteStep implements ByteStep {
    @Override
    public byte[] apply(byte[] input) {
        return input.clone();
    }
}
