/*
 * Checked error for HTTP failures, built empty, from a cause, or from a message.
 */
package com.ogury.analytics;

public class HttpError extends Exception {

    public HttpError() {
    }

    public HttpError(Throwable cause) {
        super(cause);
    }

    public HttpError(String message) {
        super(message);
    }
}
