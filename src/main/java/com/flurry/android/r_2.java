/*
 * Plugs a JSSE-backed TLS context into the Apache HTTP client's socket factory. Both createSocket
 * overrides build sockets from that context instead of the superclass's own setup.
 */
package com.flurry.android;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory that creates its sockets from its own TLS context,
 * initialized with the platform's default trust managers.
 * 
 */
final class r_2 extends SSLSocketFactory {

    /**
     * This field initializer runs after super(truststore) and before the constructor body, so the
     * context already exists when it is initialized below.
     */
    private SSLContext a = SSLContext.getInstance("TLS");

    /**
     * The truststore argument only reaches the superclass; the context used for sockets ignores
     * it.
     */
    public r_2(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        tmf.init((KeyStore) null);
        // Null key managers mean no client certificate is offered; a null SecureRandom selects the
        // default source.
        a.init(null, tmf.getTrustManagers(), null);
    }
    // make ssl socket
    @Override
    public final Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, for example one opened through a proxy.
        return a.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
    // create socket
    @Override
    public final Socket createSocket() throws IOException {
        return a.getSocketFactory().createSocket();
    }

}
