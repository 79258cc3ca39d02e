/*
 * Checks the TLS option setup shared by the static and Vault configurers, and the mapping from
 * server.ssl.client-auth to Netty's ClientAuth.
 */
package io.arenadata.adbm.common.grpc.tls;

import io.arenadata.adbm.common.security.pki.SslStateHolder;
import io.arenadata.adbm.common.security.pki.VaultPkiProperties;
import io.arenadata.adbm.common.ssl.SslProperties;
import io.arenadata.adbm.common.utils.SslUtils;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.vertx.core.http.HttpServerOptions;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TlsConfigurerTest {

    @Test
    void clientAuthFollowsServerSslClientAuth() {
        assertEquals(ClientAuth.REQUIRE, SslUtils.getClientAuth("need"));
        assertEquals(ClientAuth.OPTIONAL, SslUtils.getClientAuth("want"));
        assertEquals(ClientAuth.NONE, SslUtils.getClientAuth("none"));
        // A null setting falls through both checks and asks for no client certificate.
        assertEquals(ClientAuth.NONE, SslUtils.getClientAuth(null));
    }

    @Test
    void vaultConfigurerRefusesClientAuthOtherThanNeedBeforeSettingAnyOption() {
        SslProperties ssl = ssl("want");
        VaultPkiProperties pki = new VaultPkiProperties();
        pki.setEnabled(true);
        VaultTLSConfigurer configurer = new VaultTLSConfigurer(ssl, pki, new SslStateHolder());
        HttpServerOptions options = new HttpServerOptions();

        // With Vault PKI enabled, only "need" is accepted. Refusing "want" must leave the options
        // exactly as a new HttpServerOptions, which the JSON comparison checks.
        assertThrows(IllegalStateException.class, () -> configurer.applyCommonTlsOptions(options));
        assertEquals(new HttpServerOptions().toJson(), options.toJson());

        // The same SslProperties object is changed after the configurer was built, so the
        // configurer reads client-auth at call time.
        ssl.setClientAuth("need");
        configurer.applyCommonTlsOptions(options);
        assertTrue(options.isSsl());
        assertEquals(io.vertx.core.http.ClientAuth.REQUIRED, options.getClientAuth());
    }

    @Test
    void configuredCiphersAreEnabledAndBlankEntriesSkipped() {
        SslProperties ssl = ssl("none");
        // The blank entry must be skipped, leaving only the one real suite enabled.
        ssl.setCiphers(List.of(" ", "TLS_AES_128_GCM_SHA256"));
        HttpServerOptions options = new HttpServerOptions();

        new StaticTLSConfigurer(ssl).applyCommonTlsOptions(options);

        assertEquals(Set.of("TLS_AES_128_GCM_SHA256"), options.getEnabledCipherSuites());
        // TLSv1.3 comes from the protocol set in the ssl helper.
        assertTrue(options.getEnabledSecureTransportProtocols().contains("TLSv1.3"));
        assertEquals(io.vertx.core.http.ClientAuth.NONE, options.getClientAuth());
    }

    /**
     * SslProperties with the given client-auth and protocol TLSv1.3; other fields keep their
     * defaults.
     */
    private static SslProperties ssl(String clientAuth) {
        SslProperties ssl = new SslProperties();
        ssl.setClientAuth(clientAuth);
        ssl.setProtocol("TLSv1.3");
        return ssl;
    }
}
