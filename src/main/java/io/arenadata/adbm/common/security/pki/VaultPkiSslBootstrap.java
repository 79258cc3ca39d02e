package io.arenadata.adbm.common.security.pki;

import java.security.cert.X509CRL;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VaultPkiSslBootstrap {

    private final VaultPkiCertificateIssuer issuer;

    private final VaultCrlLoader crlLoader;

    private final SslStateFactory tlsStateFactory;

    /**
     * Issues a certificate, loads the CRL and builds the first TLS state.
     *
     * If the CRL cannot be loaded or the TLS state cannot be built after certificate issue,
     * the newly issued certificate is revoked.
     */
    public SslState initialize() {
        ManagedCertificate certificate = issuer.issue();

        try {
            X509CRL crl = crlLoader.load();
            return tlsStateFactory.create(
                    certificate,
                    crl
            );
        } catch (Exception error) {
            // The certificate is revoked before rethrowing so one that never served TLS does not
            // stay valid. If revoke throws, that error propagates instead.
            issuer.revoke(certificate);
            throw error;
        }
    }
}
