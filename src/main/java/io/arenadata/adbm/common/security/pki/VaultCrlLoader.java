package io.arenadata.adbm.common.security.pki;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.List;
import java.util.Objects;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.vault.core.VaultOperations;
import org.springframework.web.client.RestClientException;

/**
 * Loads the current Vault PKI CRL for certificate revocation checks.
 */
public class VaultCrlLoader {

    /**
     * application/pkix-crl is the media type for a DER-encoded CRL.
     */
    private static final MediaType PKIX_CRL_MEDIA_TYPE = MediaType.parseMediaType("application/pkix-crl");

    private final VaultOperations vaultOperations;
    private final VaultPkiProperties properties;

    public VaultCrlLoader(VaultOperations vaultOperations, VaultPkiProperties properties) {
        this.vaultOperations = vaultOperations;
        this.properties = properties;
    }

    /**
     * Loads and parses the Vault PKI CRL for the configured mount.
     *
     * @return parsed X.509 CRL
     * @throws IllegalStateException if Vault returns an unsuccessful status, an empty response,
     * or an invalid CRL payload
     */
    public X509CRL load() {
        // Built outside the try block, so a null or blank mount surfaces as its own exception
        // rather than as a load failure.
        String path = buildCrlPath(properties.getMount());

        try {
            // The path is relative. The RestOperations supplied by doWithVault resolves it against
            // the Vault endpoint.
            byte[] encodedCrl = vaultOperations.doWithVault(restOperations -> {
                HttpHeaders headers = new HttpHeaders();
                headers.setAccept(List.of(PKIX_CRL_MEDIA_TYPE));

                ResponseEntity<byte[]> response = restOperations.exchange(
                        path,
                        HttpMethod.GET,
                        new HttpEntity<>(headers),
                        byte[].class
                );

                byte[] body = response.getBody();

                // Covers non-2xx responses that the client returns instead of throwing.
                if (!response.getStatusCode().is2xxSuccessful()) {
                    throw new IllegalStateException(
                            "Vault returned status %s while loading CRL from %s"
                                    .formatted(response.getStatusCode(), path)
                    );
                }

                // Rejected here so the parser never receives zero bytes.
                if (body == null || body.length == 0) {
                    throw new IllegalStateException("Vault returned an empty CRL from " + path);
                }

                return body;
            });

            // Guards against doWithVault itself returning null.
            return parseCrl(Objects.requireNonNull(encodedCrl, "Vault CRL response must not be null"));
        } catch (RestClientException e) {
            throw new IllegalStateException("Could not load CRL from Vault path " + path, e);
        }
    }

    /**
     * Parses an encoded X.509 CRL into {@link X509CRL}.
     *
     * @param encodedCrl encoded CRL bytes returned by Vault
     * @return parsed X.509 CRL
     */
    private static X509CRL parseCrl(byte[] encodedCrl) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The X.509 CertificateFactory yields X509CRL instances. CRLException is a
            // GeneralSecurityException, so parse failures are wrapped below.
            return (X509CRL) certificateFactory.generateCRL(new ByteArrayInputStream(encodedCrl));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not parse Vault X.509 CRL", e);
        }
    }

    /**
     * Builds the Vault PKI CRL path for a configured mount.
     *
     * @param mount Vault PKI mount, for example {@code pki_int}
     * @return CRL path relative to Vault root, for example {@code pki_int/crl}
     */
    private static String buildCrlPath(String mount) {
        Objects.requireNonNull(mount, "Vault PKI mount must not be null");

        String normalizedMount = mount;
        // Worked example: "/pki_int/" becomes "pki_int", giving "pki_int/crl". Stripping the
        // leading slash keeps the path relative to the Vault root.
        while (normalizedMount.startsWith("/")) {
            normalizedMount = normalizedMount.substring(1);
        }
        while (normalizedMount.endsWith("/")) {
            normalizedMount = normalizedMount.substring(0, normalizedMount.length() - 1);
        }

        // Input made only of slashes, such as "///", normalizes to empty and is rejected here.
        if (normalizedMount.isBlank()) {
            throw new IllegalArgumentException("Vault PKI mount must not be blank");
        }

        return normalizedMount + "/crl";
    }
}
