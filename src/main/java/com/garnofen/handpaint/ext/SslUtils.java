/*
 * Builds TLS settings from the platform defaults: an SSLSocketFactory whose context trusts the
 * system's default certificate store, and the default HostnameVerifier of HttpsURLConnection. Any
 * setup failure is rethrown as a RuntimeException, so callers handle no checked exceptions.
 */
package com.garnofen.handpaint.ext;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslUtils {
    public static SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // No key managers are passed, so the context offers no client certificate.
            sslContext.init(null, createDefaultTrustManagers(),
                    new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static HostnameVerifier createDefaultHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }


    private static TrustManager[] createDefaultTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
