/*
 * Checked exception with only a no-argument constructor, so it carries no message or cause.
 */
package com.ogury.analytics;

public class TransmitterException extends Exception {

    public TransmitterException() {
    }
}
