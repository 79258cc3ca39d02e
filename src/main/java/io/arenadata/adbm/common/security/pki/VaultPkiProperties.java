/*
 * Holds the Vault PKI settings that Spring binds from properties under server.vault.pki. The
 * builder defaults both alternative-name lists to empty lists rather than null.
 */
package io.arenadata.adbm.common.security.pki;

import java.time.Duration;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ConfigurationProperties(prefix = "server.vault.pki")
public class VaultPkiProperties {

    private boolean enabled;

    private String mount;

    private String role;

    private String commonName;

    private Duration ttl;

    private double renewThreshold;

    /**
     * The scheduler reads this as the period of its repeating rotation check, so it must be
     * non-null before start.
     */
    private Duration checkInterval;

    @Builder.Default
    private List<String> altNames = List.of();

    @Builder.Default
    private List<String> ipSubjectAltNames = List.of();
}
