/*
 * Carries a player failure as one of four codes with a message, and prints both for logs.
 */
package com.elvovia.ad.internal;

/** What went wrong in the player: a code and a message. */
public class ErrorInfo {
    /**
     * DOWNLOAD_FAILED comes from PartialCacheLoader, METADATA_NOT_FOUND and PREPARE_TIMEOUT from
     * MoviePlayer, and DECODER_FAILED from AudioTrackController.
     */
    public static final int DOWNLOAD_FAILED = 1;
    public static final int METADATA_NOT_FOUND = 2;
    public static final int PREPARE_TIMEOUT = 3;
    public static final int DECODER_FAILED = 4;

    public final int code;
    public final String message;

    public ErrorInfo(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ErrorInfo(" + code + ", " + message + ")";
    }
}
