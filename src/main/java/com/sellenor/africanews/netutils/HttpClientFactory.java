/*
 * Lazily builds one Apache HTTP client shared across threads, with plain sockets for http and a
 * layered socket factory for https. For https, that factory opens a plain socket with the timeouts
 * from the client's parameters and wraps it in TLS from getSocketFactory. It then refuses the
 * session when the default host name verifier rejects the host. getSocketFactory builds a TLS
 * context whose single trust manager passes every check to the platform's default X509 trust
 * manager.
 */
package com.sellenor.africanews.netutils;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP clients of the feed servers: one Apache client shared by all threads, and the socket
 * factory of the feed reader's HTTPS connections, which checks the servers' certificates against
 * the platform's trusted authorities.
 */
public class HttpClientFactory {

    /**
     * This field is written once by getThreadSafeClient and read afterwards by every caller,
     * always under the class lock.
     */
    private static DefaultHttpClient client;

    /**
     * The method is synchronized so that two threads arriving first cannot each build their own
     * client and connection manager.
     */
    public static synchronized DefaultHttpClient getThreadSafeClient() {
        if (client == null) {
            // https goes through the same sockets as the feed reader's
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", new TrustingSocketFactory(), 443));
            // A throwaway client is built only to borrow its default parameters, which then
            // configure both the connection manager and the shared client.
            HttpParams params = new DefaultHttpClient().getParams();
            client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        }
        return client;
    }

    private static class TrustingSocketFactory implements LayeredSocketFactory {
        @Override
        public Socket createSocket() {
            return new Socket();
        }

        @Override
        public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
                                    HttpParams params) throws IOException {
            Socket plain = socket != null ? socket : new Socket();
            // It binds only when a local address or port was asked for, and a negative port
            // becomes 0 so the system picks one.
            if (localAddress != null || localPort > 0) plain.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
            // A timeout of 0 from the parameters means wait without limit, for both the connect
            // and the read timeout.
            plain.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            return createSocket(plain, host, port, true);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            try {
                // A fresh TLS context is built for every wrapped socket, because getSocketFactory
                // runs on each call.
                SSLSocket ssl = (SSLSocket) getSocketFactory().createSocket(socket, host, port, autoClose);
                // The TLS handshake checks the certificate chain but not the name. This step ties
                // the certificate to the requested host, and it closes the socket before throwing.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                    ssl.close();
                    throw new SSLPeerUnverifiedException("Host name " + host + " not verified");
                }
                return ssl;
            } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
                // Setup errors of the TLS context are rewrapped because this interface lets only
                // IOException out.
                throw new IOException(e);
            }
        }

        @Override
        public boolean isSecure(Socket socket) {
            return true;
        }
    }

    public static SSLSocketFactory getSocketFactory()
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory load the platform's default certificate store.
        tmf.init((KeyStore) null);
        // The cast expects the first manager to be an X509 one and throws ClassCastException
        // otherwise.
        final X509TrustManager platform = (X509TrustManager) tmf.getTrustManagers()[0];
        TrustManager[] trustAll = {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                platform.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                platform.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return platform.getAcceptedIssuers();
            }
        }};
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered, and a null random source
        // selects the default.
        context.init(null, trustAll, null);
        return context.getSocketFactory();
    }
}
