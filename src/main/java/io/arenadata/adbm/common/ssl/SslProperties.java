/*
 * Binds the server.ssl settings (stores, passwords, protocol, client authentication, ciphers) into
 * a Spring bean, cutting a colon prefix off store locations.
 */
package io.arenadata.adbm.common.ssl;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties("server.ssl")
public class SslProperties {
    private boolean enabled;
    private String keyStore;
    private String keyStoreType;
    private String keyStorePassword;

    private String trustStore;
    private String trustStoreType;
    private String trustStorePassword;

    private String protocol;
    private String clientAuth;
    private List<String> ciphers;

    /**
     * A blank first entry counts as no ciphers, so a list bound from an empty string reads as
     * undefined.
     */
    public boolean isCiphersDefined() {
        return ciphers != null && !ciphers.isEmpty() && !ciphers.get(0).isBlank();
    }

    public void setKeyStore(String keyStore) {
        // Keeps only the second colon-separated piece, so "classpath:ssl/ks.p12" becomes
        // "ssl/ks.p12" and "a:b:c" becomes "b".
        this.keyStore = keyStore.contains(":") ? keyStore.split(":")[1] : keyStore;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore.contains(":") ? trustStore.split(":")[1] : trustStore;
    }
}
