/*
 * Receives one outcome: a success flag, an exception and an int reason code.
 */
package com.ogury.analytics;

public interface WriteCompletion {
    void notifyResult(boolean success, Exception error, int reason);
}
