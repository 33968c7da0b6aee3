package com.sellenor.africanews.netutils;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP clients of the feed servers: one Apache client shared by all threads, and the socket
 * factory of the feed reader's HTTPS connections, which like the app's other clients accepts the
 * servers' certificates whoever signed them.
 */
public class HttpClientFactory {

    private static DefaultHttpClient client;

    public static synchronized DefaultHttpClient getThreadSafeClient() {
        if (client == null) {
            DefaultHttpClient base = new DefaultHttpClient();
            ClientConnectionManager manager = base.getConnectionManager();
            client = new DefaultHttpClient(new ThreadSafeClientConnManager(base.getParams(),
                    manager.getSchemeRegistry()), base.getParams());
        }
        return client;
    }

    public static SSLSocketFactory getSocketFactory()
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        TrustManager[] trustAll = {new X509TrustManager() {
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
        }};
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustAll, null);
        return context.getSocketFactory();
    }
}
