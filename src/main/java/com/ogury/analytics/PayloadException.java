/*
 * Checked wrapper for failures while building a payload, optionally carrying the cause.
 */
package com.ogury.analytics;

public class PayloadException extends Exception {

    public PayloadException() {
    }

    public PayloadException(Throwable cause) {
        super(cause);
    }
}
