package net.nend.android.video.exception;

import net.nend.android.internal.utilities.s.VastErrorCode;

/**
 * A VAST ad that cannot be used; carries the code and the ad's error URL it is to be reported to
 * (VastErrorReporter.report).
 */
public class VastException extends Exception {
    private final VastErrorCode errorCode;
    /**
     * Where the code is to be reported, taken from the VAST document.
     */
    private final String errorUrl;

    public VastException(VastErrorCode errorCode, String errorUrl) {
        // The message carries the number, e.g. "VAST error 303".
        super("VAST error " + errorCode.getCode());
        this.errorCode = errorCode;
        this.errorUrl = errorUrl;
    }

    public VastErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorUrl() {
        return errorUrl;
    }
}
