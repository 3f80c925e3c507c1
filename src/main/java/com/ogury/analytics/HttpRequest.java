/*
 * Plain holder for one HTTP call: the URL, a method string such as GET or POST, the request
 * parameters and a body stream.
 */
package com.ogury.analytics;

import java.io.InputStream;

public class HttpRequest {

    public static final String GET = "GET";
    public static final String POST = "POST";

    public String url;
    public String method;
    public RequestParams params;
    public InputStream body;

    public HttpRequest(String url, String method, RequestParams params, InputStream body) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.body = body;
    }
}
