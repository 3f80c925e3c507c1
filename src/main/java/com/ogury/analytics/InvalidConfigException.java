/*
 * Checked exception with no message, for a configuration that cannot be used.
 */
package com.ogury.analytics;

public class InvalidConfigException extends Exception {

    public InvalidConfigException() {
    }
}
