/*
 * Read and connect timeouts, both defaulting to 15000, settable per instance.
 */
package com.ogury.analytics;

public class HttpConfig {

    public int readTimeout = 15000;
    public int connectTimeout = 15000;
}
