package com.ogury.analytics;

import java.io.ByteArrayOutputStream;

/**
 * Builds a byte frame: ints (4 bytes, big-endian), length-prefixed blocks, marker bytes and raw
 * bytes. encode appends a body to the frame; in mode 2 the body is first XORed with the salt,
 * which also undoes it.
 */
public class ByteEncoder {

    public ByteArrayOutputStream frame = new ByteArrayOutputStream();
    public int mode;
    public int flags;
    public byte[] salt;

    public ByteEncoder writeInt(int value) {
        frame.write(value >>> 24);
        frame.write(value >>> 16);
        frame.write(value >>> 8);
        frame.write(value);
        return this;
    }

    public ByteEncoder writeLength(byte[] bytes) {
        writeInt(bytes.length);
        return writeBytes(bytes);
    }

    public ByteEncoder writeBytes(byte[] bytes) {
        frame.write(bytes, 0, bytes.length);
        return this;
    }

    public ByteEncoder marker(int marker) {
        frame.write(marker);
        return this;
    }

    public ByteEncoder append(byte[] bytes) {
        return writeBytes(bytes);
    }

    public ByteEncoder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public ByteEncoder setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public ByteEncoder setSalt(byte[] salt) {
        this.salt = salt;
        return this;
    }

    public byte[] getBytes() {
        return frame.toByteArray();
    }

    public byte[] encode(byte[] body) {
        byte[] data = body.clone();
        if (mode == 2 && salt != null && salt.length > 0) {
            for (int i = 0; i < data.length; i++) data[i] ^= salt[i % salt.length];
        }
        return writeBytes(data).getBytes();
    }
}
