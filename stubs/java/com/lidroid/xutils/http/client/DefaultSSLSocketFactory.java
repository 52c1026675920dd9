// Replacement for xUtils 2.x (com.lidroid.xutils): the https socket factory. Like the stock library's
// default factory it accepts the peer's certificate without checking it (the platform server has a
// self-signed key); HttpUtils pairs it with a host name check that accepts any name, as stock does.
package com.lidroid.xutils.http.client;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class DefaultSSLSocketFactory {

    private static SSLSocketFactory sFactory;

    public static synchronized SSLSocketFactory getSocketFactory() {
        if (sFactory == null) {
            TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trustAll}, null);
                sFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return sFactory;
    }
}
