// Replacement for xUtils 2.x (com.lidroid.xutils, not served by Maven Central): starts downloads and
// form requests on a small pool of worker threads (HttpURLConnection). As in the stock library,
// https accepts the peer's certificate unless another factory is configured.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.DefaultSSLSocketFactory;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

public class HttpUtils {

    private static final int DEFAULT_TIMEOUT_MS = 15 * 1000;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "HttpUtils");
        t.setDaemon(true);
        return t;
    });

    private final int mTimeoutMs;
    private SSLSocketFactory mSslFactory = DefaultSSLSocketFactory.getSocketFactory();

    public HttpUtils() {
        this(DEFAULT_TIMEOUT_MS);
    }

    /** connTimeout: connect and read timeout in milliseconds. */
    public HttpUtils(int connTimeout) {
        mTimeoutMs = connTimeout;
    }

    public HttpUtils configSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        mSslFactory = sslSocketFactory;
        return this;
    }

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callback) {
        return download(url, target, false, false, callback);
    }

    /** Neither autoResume nor autoRename (naming the file from the reply) is supported; target is always used. */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callback) {
        return start(new HttpHandler<>(HttpRequest.HttpMethod.GET, url, null, target, callback,
                mTimeoutMs, mSslFactory));
    }

    /** The reply body arrives in ResponseInfo.result as a String. */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                   RequestCallBack<T> callBack) {
        return start(new HttpHandler<>(method, url, params, null, callBack, mTimeoutMs, mSslFactory));
    }

    private <T> HttpHandler<T> start(HttpHandler<T> handler) {
        EXECUTOR.execute(handler);
        return handler;
    }
}
