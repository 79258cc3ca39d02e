/*
 * Checks the Vault access rules: mount path cleanup in the CRL loader, IP SAN filtering and serial
 * checks in the issuer, and revocation of a fresh certificate when the bootstrap cannot finish.
 */
package io.arenadata.adbm.common.security.pki;

import java.security.cert.X509CRL;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.vault.core.RestOperationsCallback;
import org.springframework.vault.core.VaultOperations;
import org.springframework.vault.core.VaultPkiOperations;
import org.springframework.web.client.RestOperations;

import static io.arenadata.adbm.common.security.pki.PkiTestSupport.crl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

class VaultAccessRulesTest {

    @Test
    void crlLoaderTrimsSlashesOffMountAndRefusesBlankMounts() throws Exception {
        X509CRL crl = crl(Instant.now(), Instant.now().plusSeconds(60));
        RestOperations rest = mock(RestOperations.class);
        // The mock answers only the path "pki_int/crl", so the loader must trim "/pki_int/" to
        // "pki_int" before it asks.
        when(rest.exchange(eq("pki_int/crl"), eq(HttpMethod.GET), any(HttpEntity.class), eq(byte[].class)))
                .thenReturn(ResponseEntity.ok(crl.getEncoded()));
        VaultOperations vault = mock(VaultOperations.class);
        // doWithVault runs the callback directly against the mocked RestOperations.
        when(vault.doWithVault(any())).thenAnswer(call ->
                call.<RestOperationsCallback<?>>getArgument(0).doWithRestOperations(rest));

        assertEquals(crl, crlLoader(vault, "/pki_int/").load());
        // A mount that is blank, or becomes empty once slashes are trimmed, is refused with
        // IllegalArgumentException when load is called.
        assertThrows(IllegalArgumentException.class, () -> crlLoader(vault, "  ").load());
        assertThrows(IllegalArgumentException.class, () -> crlLoader(vault, "///").load());
    }

    @Test
    void issuerDropsMalformedIpSansAndRevokeRefusesBlankSerial() throws Exception {
        VaultPkiProperties properties = PkiTestSupport.properties();
        // A malformed entry and a blank one sit beside the single valid IP.
        properties.setIpSubjectAltNames(List.of("127.0.0.1", "not-an-ip", " "));

        ManagedCertificate issued = PkiTestSupport.issuer(properties).issue();

        assertEquals(List.of("127.0.0.1"), issued.certificate().getSubjectAlternativeNames().stream()
                .filter(name -> name.get(0).equals(7)).map(name -> name.get(1)).toList());

        VaultPkiOperations pki = mock(VaultPkiOperations.class);
        // A copy of the issued certificate with a blank serial.
        ManagedCertificate blankSerial = new ManagedCertificate(issued.bundle(), issued.certificate(), " ",
                issued.notBefore(), issued.notAfter(), issued.rotateAt(), 0);
        // Revoke refuses the blank serial before any call to Vault, which verifyNoInteractions
        // confirms.
        assertThrows(IllegalArgumentException.class,
                () -> new VaultPkiCertificateIssuer(pki, properties).revoke(blankSerial));
        verifyNoInteractions(pki);
    }

    @Test
    void bootstrapRevokesJustIssuedCertificateWhenCrlOrStateCannotBeHad() {
        VaultPkiCertificateIssuer issuer = mock(VaultPkiCertificateIssuer.class);
        VaultCrlLoader crlLoader = mock(VaultCrlLoader.class);
        SslStateFactory stateFactory = mock(SslStateFactory.class);
        ManagedCertificate certificate = mock(ManagedCertificate.class);
        X509CRL crl = mock(X509CRL.class);
        IllegalStateException crlError = new IllegalStateException("no CRL");
        IllegalStateException error = new IllegalStateException("no TLS state");
        when(issuer.issue()).thenReturn(certificate);
        // The first load fails and the second returns the CRL, whose state creation then fails.
        when(crlLoader.load()).thenThrow(crlError).thenReturn(crl);
        when(stateFactory.create(certificate, crl)).thenThrow(error);
        VaultPkiSslBootstrap bootstrap = new VaultPkiSslBootstrap(issuer, crlLoader, stateFactory);

        // The first initialize rethrows the CRL error itself and revokes the certificate it just
        // issued.
        assertSame(crlError, assertThrows(IllegalStateException.class, bootstrap::initialize));
        verify(issuer).revoke(certificate);
        // The second initialize reaches state creation, rethrows that error and revokes again, two
        // revocations in all.
        assertSame(error, assertThrows(IllegalStateException.class, bootstrap::initialize));
        verify(issuer, times(2)).revoke(certificate);
    }

    /**
     * A CRL loader over the given Vault client, using the default properties with only the mount
     * replaced.
     */
    private static VaultCrlLoader crlLoader(VaultOperations vault, String mount) {
        VaultPkiProperties properties = PkiTestSupport.properties();
        properties.setMount(mount);
        return new VaultCrlLoader(vault, properties);
    }
}
