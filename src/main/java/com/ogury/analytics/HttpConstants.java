/*
 * Header name and value for marking a gzip-encoded body.
 */
package com.ogury.analytics;

public class HttpConstants {
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String GZIP = "gzip";
}
