/*
 * Provides an SSLSocketFactory that creates sockets from a TLS SSLContext and restricts each new
 * SSL socket's protocols and, below Lollipop, its cipher suites. A static block computes both
 * lists once at class load, using a probe socket from the platform's default factory. Every
 * createSocket overload delegates to the context's factory and then applies those lists. install
 * makes a factory built with the default trust managers the process-wide default for
 * HttpsURLConnection.
 */
package com.talverix.b7shop.utils;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Filled at class load. It stays null if the probe socket is null, and then the protocol list
     * is left unchanged.
     */
    static String[] enabledProtocols = null;
    /**
     * Computed only below Lollipop, so on newer devices it stays null and applyTlsSettings leaves
     * the cipher suites alone.
     */
    static String[] enabledCipherSuites = null;

    static {
        try {
            SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault()
                    .createSocket();
            if (null != socket) {
                final List<String> protocols = new LinkedList<String>();
                for (String protocol : socket.getSupportedProtocols()) {
                    // Uppercasing catches any spelling of the SSL versions. For example, supported
                    // {SSLv3, TLSv1, TLSv1.1, TLSv1.2} becomes {TLSv1, TLSv1.1, TLSv1.2}.
                    if (!protocol.toUpperCase().contains("SSL")) {
                        protocols.add(protocol);
                    }
                }
                enabledProtocols = protocols.toArray(new String[protocols
                        .size()]);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    List<String> suites = Arrays.asList("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
                    List<String> supported = Arrays.asList(socket.getSupportedCipherSuites());
                    // Keeps only the listed suites the device also supports; the result may be an
                    // empty array, which is still not null.
                    HashSet matched = new HashSet<String>(suites);
                    matched.retainAll(supported);
                    enabledCipherSuites = (String[]) matched.toArray(new String[matched.size()]);
                }
            }
        } catch (IOException e) {
            // Wrapping the IOException makes class initialization fail, so the first use of this
            // class throws instead of running with half-set lists.
            throw new RuntimeException(e);
        }
    }

    private SSLSocketFactory delegate;

    /**
     * With a null trustManager, SSLContext.init falls back to the platform's default trust
     * managers. A non-null one is used as the only trust manager.
     */
    public TlsSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null,
                    (null == trustManager) ? null : new X509TrustManager[]{trustManager},
                    null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Reached only if the "TLS" context cannot be created or initialized, and the cause is
            // not kept.
            throw new AssertionError();
        }
    }

    /**
     * Each list is applied only when it was computed, so a socket keeps its own defaults for any
     * list that is still null.
     */
    private void applyTlsSettings(SSLSocket socket) {
        if (null != enabledProtocols) {
            socket.setEnabledProtocols(enabledProtocols);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (null != enabledCipherSuites) {
                socket.setEnabledCipherSuites(enabledCipherSuites);
            }
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return enabledCipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return enabledCipherSuites;
    }

    /**
     * This and the other overloads first let the delegate build the socket. Only an SSLSocket
     * result gets the settings; anything else is returned unchanged.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port,
                               boolean autoClose) throws IOException {
        Socket d = delegate.createSocket(s, host, port, autoClose);
        if (d instanceof SSLSocket) {
            applyTlsSettings((SSLSocket) d);
        }
        return d;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        Socket s = delegate.createSocket(host, port);
        if (s instanceof SSLSocket) {
            applyTlsSettings((SSLSocket) s);
        }
        return s;
    }

    @Override
    public Socket createSocket(String host, int port,
                               InetAddress localHost, int localPort) throws IOException,
            UnknownHostException {
        Socket s = delegate.createSocket(host, port, localHost, localPort);
        if (s instanceof SSLSocket) {
            applyTlsSettings((SSLSocket) s);
        }
        return s;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket s = delegate.createSocket(host, port);
        if (s instanceof SSLSocket) {
            applyTlsSettings((SSLSocket) s);
        }
        return s;
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        Socket s = delegate.createSocket(address, port, localAddress, localPort);
        if (s instanceof SSLSocket) {
            applyTlsSettings((SSLSocket) s);
        }
        return s;
    }

    static final X509TrustManager trustAllManager = new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{};
        }
    };

    /**
     * Affects every HttpsURLConnection created afterwards in the process, so it should run before
     * the first HTTPS request.
     */
    public static void install() throws Exception {
        // A null trust manager makes the context use the platform's default certificate checks
        HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(
                null));
    }
}
