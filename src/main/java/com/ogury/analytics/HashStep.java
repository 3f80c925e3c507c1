/*
 * Subclasses supply digest; hex runs the named MessageDigest over the data and formats each byte
 * as two hex digits.
 */
package com.ogury.analytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

/**
 * One digest of a HashChain, with the chunks added around its input.
 */
public abstract class HashStep {

    public LinkedList<Chunk> chunks = new LinkedList<>();

    public class Chunk {
        public byte[] bytes;
        public int mode;

        public Chunk(byte[] bytes, int mode) {
            this.bytes = bytes;
            this.mode = mode;
        }
    }

    public abstract String digest(byte[] data);

    /**
     * The lower-case hex digest of data.
     */
    public static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder result = new StringBuilder();
            // %02x keeps leading zeros, so each byte gives exactly two characters: 0x0a becomes
            // "0a", and a negative byte such as -1 prints as its unsigned value "ff".
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) result.append(String.format("%02x", b));
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked IllegalStateException, so callers
            // need no checked handling.
            throw new IllegalStateException(e);
        }
    }
}
