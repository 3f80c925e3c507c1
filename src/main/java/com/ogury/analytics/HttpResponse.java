/*
 * Status code and raw body of an answer; the one-argument constructor leaves the body null.
 */
package com.ogury.analytics;

public class HttpResponse {

    public int code;
    public byte[] body;

    public HttpResponse(int code) {
        this(code, null);
    }

    public HttpResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }
}
