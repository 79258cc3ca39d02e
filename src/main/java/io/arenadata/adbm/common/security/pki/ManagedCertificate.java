package io.arenadata.adbm.common.security.pki;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.springframework.vault.support.CertificateBundle;

/**
 * Certificate material and lifecycle metadata obtained from Vault PKI.
 */
public record ManagedCertificate(
        CertificateBundle bundle,
        X509Certificate certificate,
        String serialNumber,
        Instant notBefore,
        Instant notAfter,
        Instant rotateAt,
        long leaseDurationSeconds
) {

    /**
     * Every reference component must be non-null. leaseDurationSeconds is a primitive, so it is
     * never checked here.
     */
    public ManagedCertificate {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(certificate, "certificate");
        Objects.requireNonNull(serialNumber, "serialNumber");
        Objects.requireNonNull(notBefore, "notBefore");
        Objects.requireNonNull(notAfter, "notAfter");
        Objects.requireNonNull(rotateAt, "rotateAt");
    }

    /**
     * Creates a new {@code ManagedCertificate} instance from the supplied certificate bundle,
     * lease duration, and renewal threshold.
     *
     * @param bundle the certificate bundle containing the certificate, serial number, and metadata
     * @param leaseDurationSeconds the lease duration in seconds as provided by Vault
     * @param renewThreshold the fraction of certificate lifetime after which rotation should start
     * @return a fully initialized {@code ManagedCertificate}
     * @throws IllegalArgumentException if the certificate lifetime is zero or negative
     */
    public static ManagedCertificate from(
            CertificateBundle bundle,
            long leaseDurationSeconds,
            double renewThreshold) {

        X509Certificate certificate = bundle.getX509Certificate();
        Instant notBefore = certificate.getNotBefore().toInstant();
        Instant notAfter = certificate.getNotAfter().toInstant();

        // notBefore and notAfter come straight from the X.509 validity period, not from the Vault
        // lease duration.
        Duration lifetime = Duration.between(notBefore, notAfter);
        // A zero or inverted validity period would leave no interval to place a rotation point in.
        if (lifetime.isZero() || lifetime.isNegative()) {
            throw new IllegalArgumentException("Certificate lifetime must be positive");
        }

        // Worked example: a 90-day lifetime with renewThreshold 0.7 rotates 63 days after
        // notBefore. The threshold is not range-checked. Above 1 puts rotateAt after notAfter, and
        // below 0 puts it before notBefore. toNanos throws ArithmeticException for lifetimes over
        // about 292 years.
        long rotationNanos = Math.round(lifetime.toNanos() * renewThreshold);
        Instant rotateAt = notBefore.plusNanos(rotationNanos);

        return new ManagedCertificate(
                bundle,
                certificate,
                bundle.getSerialNumber(),
                notBefore,
                notAfter,
                rotateAt,
                leaseDurationSeconds
        );
    }

    /**
     * Checks whether the certificate has reached or exceeded its rotation threshold.
     *
     * @param now the current point in time
     * @return {@code true} if the certificate should be rotated, otherwise {@code false}
     */
    public boolean shouldRotate(Instant now) {
        // Inclusive: rotation is due at exactly rotateAt, not only after it.
        return !now.isBefore(rotateAt);
    }
}
