/*
 * One transformation of a byte array, returning the resulting bytes.
 */
package com.ogury.analytics;

public interface ByteStep {
    byte[] apply(byte[] input);
}
