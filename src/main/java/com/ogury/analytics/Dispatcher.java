/*
 * Stores event payloads, starts sending, and flushes with a completion callback.
 */
package com.ogury.analytics;

public interface Dispatcher {

    interface Callback {
        void onFinished();
    }

    void start();

    void store(byte[] payload, WriteCompletion completion);

    void flush(boolean clear, Callback callback);
}
