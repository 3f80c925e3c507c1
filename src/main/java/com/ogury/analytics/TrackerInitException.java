/*
 * Checked exception with a no-argument form and a form that wraps a cause.
 */
package com.ogury.analytics;

public class TrackerInitException extends Exception {

    public TrackerInitException() {
    }

    public TrackerInitException(Throwable cause) {
        super(cause);
    }
}
