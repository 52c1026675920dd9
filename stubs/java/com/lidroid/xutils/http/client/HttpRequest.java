// Replacement for xUtils 2.x (com.lidroid.xutils): only the request method enum is used.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }
}
