/*
 * Groups a managed certificate, its CRL and the key and trust manager factories into one record,
 * so they are published and replaced together.
 */
package io.arenadata.adbm.common.security.pki;

import java.security.cert.X509CRL;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Immutable TLS state used by Vert.x servers.
 */
public record SslState(
        ManagedCertificate certificate,
        X509CRL crl,
        KeyManagerFactory keyManagerFactory,
        TrustManagerFactory trustManagerFactory
) {

    /**
     * The CRL may be null here; the other three components are required.
     */
    public SslState {
        Objects.requireNonNull(certificate, "certificate");
        Objects.requireNonNull(keyManagerFactory, "keyManagerFactory");
        Objects.requireNonNull(trustManagerFactory, "trustManagerFactory");
    }
}
