package net.nend.android.video.exception;

/**
 * A video ad rejected by the SDK; the code is a NendVideoAdClientError code.
 */
public class VideoAdException extends Exception {
    private final int code;

    /**
     * code is numeric, e.g. 601 for INVALID_AD_DATA.
     */
    public VideoAdException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
