/*
 * Builds a certificate request from the configured properties, asks Vault PKI to issue it under
 * the configured role, and checks that the returned bundle has a private key, a serial number, an
 * issuer chain and a currently valid certificate. The checked bundle is then wrapped in a
 * ManagedCertificate, which derives the rotation time from the renew threshold. Revocation needs
 * only the serial number kept in that ManagedCertificate. IP subject alternative names are
 * filtered before the request, so an unusable entry is dropped rather than sent to Vault.
 */
package io.arenadata.adbm.common.security.pki;

import com.google.common.net.InetAddresses;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.vault.core.VaultPkiOperations;
import org.springframework.vault.support.CertificateBundle;
import org.springframework.vault.support.VaultCertificateRequest;
import org.springframework.vault.support.VaultCertificateResponse;

/**
 * Issues and revokes server certificates through Vault PKI.
 */
public class VaultPkiCertificateIssuer {

    private final static Logger log = LoggerFactory.getLogger(VaultPkiCertificateIssuer.class);

    private final VaultPkiOperations vaultPkiOperations;
    private final VaultPkiProperties vaultPkiProperties;

    public VaultPkiCertificateIssuer(VaultPkiOperations vaultPkiOperations, VaultPkiProperties vaultPkiProperties) {
        this.vaultPkiOperations = vaultPkiOperations;
        this.vaultPkiProperties = vaultPkiProperties;
    }

    /**
     * Requests a new certificate from the configured Vault PKI role and validates the response.
     *
     * @return managed certificate material and lifecycle metadata
     */
    public ManagedCertificate issue() {
        // Alt names and TTL pass through as configured. Only the IP SANs are filtered, so a
        // malformed IP costs one warning instead of a failed request.
        VaultCertificateRequest request = VaultCertificateRequest.builder()
                .commonName(vaultPkiProperties.getCommonName())
                .altNames(vaultPkiProperties.getAltNames())
                .ipSubjectAltNames(getValidIpSubjectAltNames(vaultPkiProperties.getIpSubjectAltNames()))
                .ttl(vaultPkiProperties.getTtl())
                .build();

        VaultCertificateResponse response = vaultPkiOperations.issueCertificate(
                vaultPkiProperties.getRole(),
                request
        );

        // The bundle is checked before ManagedCertificate.from reads its certificate dates, so a
        // missing key, serial or chain fails here with a specific message.
        CertificateBundle bundle = response.getRequiredData();
        validate(bundle);

        // rotateAt is notBefore plus the threshold fraction of the lifetime. For example, a
        // threshold of 0.7 on a 10-day certificate rotates 7 days after notBefore. The Vault lease
        // duration is stored as given.
        return ManagedCertificate.from(
                bundle,
                response.getLeaseDuration(),
                vaultPkiProperties.getRenewThreshold()
        );
    }

    /**
     * Revokes a previously issued certificate by Vault serial number.
     *
     * @param certificate certificate to revoke
     */
    public void revoke(ManagedCertificate certificate) {
        String serialNumber = certificate.serialNumber();

        // A blank serial is rejected locally, before any call to Vault.
        if (StringUtils.isBlank(serialNumber)) {
            throw new IllegalArgumentException("Certificate serial number must not be blank");
        }

        vaultPkiOperations.revoke(serialNumber);
    }

    /**
     * Performs basic validation of the Vault PKI response before it is converted to a managed certificate.
     *
     * @param bundle certificate bundle returned by Vault PKI
     */
    private static void validate(CertificateBundle bundle) {
        if (bundle == null)
            throw new IllegalStateException("Vault PKI response contains no certificate bundle");

        if (StringUtils.isBlank(bundle.getPrivateKey()))
            throw new IllegalStateException("Vault PKI response contains no private key");

        if (StringUtils.isBlank(bundle.getSerialNumber()))
            throw new IllegalStateException("Vault PKI response contains no serial number");

        if (bundle.getX509IssuerCertificates().isEmpty())
            throw new IllegalStateException("Vault PKI response contains no issuer chain");

        // checkValidity compares against the current clock and throws subclasses of
        // GeneralSecurityException when the certificate is expired or not yet valid. Both cases
        // are rethrown as IllegalStateException.
        try {
            bundle.getX509Certificate().checkValidity();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Vault returned an invalid certificate", e);
        }
    }

    private List<String> getValidIpSubjectAltNames(Collection<String> ipSubjectAltNames) {
        if (ipSubjectAltNames == null) {
            return List.of();
        }
        return ipSubjectAltNames.stream()
                .filter(ip -> ip != null && !ip.isBlank())
                .filter(ip -> {
                    if (!InetAddresses.isInetAddress(ip)) {
                        log.warn("Invalid IP subject alternative name '{}'. Value will be ignored.", ip);
                        return false;
                    }
                    return true;
                })
                .toList();
    }

}
