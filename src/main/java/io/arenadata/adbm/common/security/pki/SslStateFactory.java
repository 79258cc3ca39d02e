package io.arenadata.adbm.common.security.pki;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.vault.support.CertificateBundle;

/**
 * Factory that builds immutable Vert.x SSL state from a managed certificate and CRL.
 */
public class SslStateFactory {

    /**
     * Alias of the single key entry in the in-memory keystore built for each state.
     */
    private final static String KEY_ALIAS = "adbm-vault-pki";
    private static final String PKIX_ALGORITHM = "PKIX";
    /**
     * The same empty password protects the key entry and unlocks it in KeyManagerFactory.init. If
     * they differed, init could not recover the key.
     */
    private static final char[] KEY_ENTRY_EMPTY_PASS = new char[]{};

    /**
     * Creates Vert.x-compatible SSL state from a managed server certificate and CRL.
     *
     * @param certificate managed certificate and issuer chain
     * @param crl certificate revocation list used by trust validation
     * @return immutable SSL state
     */
    public SslState create(ManagedCertificate certificate, X509CRL crl) {
        try {
            CertificateBundle bundle = certificate.bundle();
            // true includes the issuer chain, so the server presents its full chain to peers.
            KeyStore keyStore = bundle.createKeyStore(KEY_ALIAS, true, KEY_ENTRY_EMPTY_PASS);
            KeyStore trustStore = bundle.createTrustStore(true);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, KEY_ENTRY_EMPTY_PASS);

            // A null crl fails with NullPointerException in List.of. Only GeneralSecurityException
            // is rewrapped below.
            TrustManagerFactory trustManagerFactory = getRevocationAwareTrustManagerFactory(trustStore, crl);
            return new SslState(certificate, crl, keyManagerFactory, trustManagerFactory);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not construct Vert.x TLS state from Vault PKI certificate", e);
        }
    }

    /**
     * Builds a revocation-aware {@link TrustManagerFactory}.
     *
     * @param trustStore truststore with trust anchors
     * @param crls X.509 CRLs used by PKIX revocation checks
     * @return trust manager factory that rejects revoked certificates on the server side
     */
    private static TrustManagerFactory getRevocationAwareTrustManagerFactory(
            KeyStore trustStore,
            Collection<X509CRL> crls) {

        Objects.requireNonNull(trustStore, "trustStore");
        Objects.requireNonNull(crls, "crls");

        if (crls.isEmpty()) {
            throw new IllegalArgumentException("At least one CRL is required for revocation-aware TLS validation");
        }

        // Snapshot so the CRLs checked for freshness are exactly the ones placed in the CertStore.
        // List.copyOf also rejects null elements.
        List<X509CRL> crlSnapshot = List.copyOf(crls);
        // Freshness is checked once, when the state is built. Expiry after that point is not
        // rechecked here.
        validateCrlFreshness(crlSnapshot);

        try {
            // PKIXBuilderParameters throws InvalidAlgorithmParameterException if the truststore
            // holds no trusted certificate entries. An X509CertSelector with no criteria matches
            // any target certificate.
            PKIXBuilderParameters pkixParams =
                    new PKIXBuilderParameters(trustStore, new X509CertSelector());

            CertStore crlCertStore = CertStore.getInstance(
                    "Collection",
                    new CollectionCertStoreParameters(crlSnapshot)
            );

            // The supplied CRLs reach the validator only through this store.
            pkixParams.addCertStore(crlCertStore);

            PKIXRevocationChecker revocationChecker =
                    (PKIXRevocationChecker) CertPathValidator.getInstance(PKIX_ALGORITHM).getRevocationChecker();

            // PREFER_CRLS makes the supplied CRLs the primary source. NO_FALLBACK disables OCSP as
            // a second source. Without SOFT_FAIL, a certificate whose status cannot be determined
            // is rejected.
            revocationChecker.setOptions(EnumSet.of(
                    PKIXRevocationChecker.Option.PREFER_CRLS,
                    PKIXRevocationChecker.Option.NO_FALLBACK
            ));

            // A checker added through addCertPathChecker runs regardless of this flag. false only
            // stops the provider's default revocation checking from also running.
            pkixParams.setRevocationEnabled(false);
            pkixParams.addCertPathChecker(revocationChecker);

            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(PKIX_ALGORITHM);

            // Trust managers from this factory validate peer chains with the PKIX parameters
            // above, including the revocation checker.
            factory.init(new CertPathTrustManagerParameters(pkixParams));

            return factory;

        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not create revocation-aware TrustManagerFactory", e);
        }
    }

    /**
     * Builds a revocation-aware {@link TrustManagerFactory} from a single CRL.
     *
     * @param trustStore truststore with trust anchors
     * @param crl X.509 CRL used by PKIX revocation checks
     * @return trust manager factory that rejects revoked certificates on the server side
     */
    private static TrustManagerFactory getRevocationAwareTrustManagerFactory(
            KeyStore trustStore,
            X509CRL crl) {

        // List.of rejects a null CRL with NullPointerException before any other check runs.
        return getRevocationAwareTrustManagerFactory(trustStore, List.of(crl));
    }

    /**
     * Validates that every CRL is already valid, contains {@code nextUpdate}
     * and has not passed its {@code nextUpdate} time.
     *
     * @param crls X.509 CRLs used by PKIX revocation checks
     */
    private static void validateCrlFreshness(Collection<X509CRL> crls) {
        // One timestamp for the whole batch, so every CRL is judged against the same instant.
        Instant now = Instant.now();

        for (X509CRL crl : crls) {
            Date nextUpdate = getNextUpdate(crl, now);

            // nextUpdate equal to now already counts as expired.
            if (!nextUpdate.toInstant().isAfter(now)) {
                throw new IllegalStateException(
                        "CRL has expired: issuer=" + crl.getIssuerX500Principal()
                                + ", nextUpdate=" + nextUpdate
                );
            }
        }
    }

    /**
     * Validates that the CRL is already valid and returns its {@code nextUpdate},
     * failing if it is absent.
     */
    private static Date getNextUpdate(X509CRL crl, Instant now) {
        Date thisUpdate = crl.getThisUpdate();
        Date nextUpdate = crl.getNextUpdate();

        // A CRL without thisUpdate skips this check. A thisUpdate in the future is rejected.
        if (thisUpdate != null && thisUpdate.toInstant().isAfter(now)) {
            throw new IllegalStateException(
                    "CRL is not valid yet: issuer=" + crl.getIssuerX500Principal()
                            + ", thisUpdate=" + thisUpdate
            );
        }

        if (nextUpdate == null) {
            throw new IllegalStateException(
                    "CRL does not contain nextUpdate: issuer=" + crl.getIssuerX500Principal()
            );
        }

        return nextUpdate;
    }
}
