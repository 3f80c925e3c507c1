/*
 * Constants for the Accept-Encoding header name and its gzip value.
 */
package com.ogury.analytics;

public class RequestHeaders {
    public static final String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String GZIP = "gzip";
}
