/*
 * Checks the certificate rules: SslStateFactory refuses a CRL outside its validity window or
 * without nextUpdate, and ManagedCertificate places its rotation point at a share of the
 * certificate's lifetime.
 */
package io.arenadata.adbm.common.security.pki;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.vault.support.CertificateBundle;

import static io.arenadata.adbm.common.security.pki.PkiTestSupport.crl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class CertificateRulesTest {

    @Test
    void stateFactoryRefusesExpiredNotYetValidAndOpenEndedCrls() {
        // A real certificate issued by the Vault PKI that PkiTestSupport starts.
        ManagedCertificate certificate = PkiTestSupport.issuer(PkiTestSupport.properties()).issue();
        SslStateFactory factory = new SslStateFactory();
        Instant now = Instant.now();
        Duration hour = Duration.ofHours(1);

        // A window from an hour ago to an hour ahead is accepted.
        assertNotNull(factory.create(certificate, crl(now.minus(hour), now.plus(hour))));
        // nextUpdate one second in the past means the CRL has expired.
        assertRefused("CRL has expired", () -> factory.create(certificate, crl(now.minus(hour), now.minusSeconds(1))));
        // thisUpdate an hour ahead means the CRL is not valid yet.
        assertRefused("CRL is not valid yet", () -> factory.create(certificate, crl(now.plus(hour), now.plus(hour))));
        assertRefused("does not contain nextUpdate", () -> factory.create(certificate, crl(now.minus(hour), null)));
    }

    @Test
    void rotationPointLiesAtThresholdShareOfPositiveLifetime() {
        Instant notBefore = Instant.parse("2026-01-01T00:00:00Z");
        Instant rotateAt = notBefore.plusSeconds(25);

        // Lifetime 100 s and share 0.25 give 100 × 0.25 = 25 s after notBefore as the rotation
        // point.
        ManagedCertificate certificate = ManagedCertificate.from(bundle(notBefore, notBefore.plusSeconds(100)), 100, 0.25);

        assertEquals(rotateAt, certificate.rotateAt());
        // The boundary counts: rotation is due at that exact instant and not one nanosecond
        // before.
        assertTrue(certificate.shouldRotate(rotateAt));
        assertFalse(certificate.shouldRotate(rotateAt.minusNanos(1)));
        // A zero lifetime, with notAfter equal to notBefore, and a negative one are both refused.
        assertThrows(IllegalArgumentException.class, () -> ManagedCertificate.from(bundle(notBefore, notBefore), 0, 0.5));
        assertThrows(IllegalArgumentException.class,
                () -> ManagedCertificate.from(bundle(notBefore, notBefore.minusSeconds(1)), 0, 0.5));
    }

    /**
     * Passes only if an IllegalStateException is thrown and its message contains the given reason.
     */
    private static void assertRefused(String reason, Runnable build) {
        assertTrue(assertThrows(IllegalStateException.class, build::run).getMessage().contains(reason));
    }

    /**
     * A mocked bundle that carries only the validity dates and the serial "01".
     */
    private static CertificateBundle bundle(Instant notBefore, Instant notAfter) {
        X509Certificate certificate = mock(X509Certificate.class);
        when(certificate.getNotBefore()).thenReturn(Date.from(notBefore));
        when(certificate.getNotAfter()).thenReturn(Date.from(notAfter));
        CertificateBundle bundle = mock(CertificateBundle.class);
        when(bundle.getX509Certificate()).thenReturn(certificate);
        when(bundle.getSerialNumber()).thenReturn("01");
        return bundle;
    }
}
