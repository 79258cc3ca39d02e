/*
 * Sets up TLS for the gRPC server and for client channels from the certificate state that Vault
 * PKI put in SslStateHolder. Both config methods call getRequired(), so the holder must already be
 * filled, as done by VaultPkiGrpcSecurityRuntime.initialize(). It also overrides the validation
 * hook so that, while Vault PKI is enabled, the server must require client certificates.
 */
package io.arenadata.adbm.common.grpc.tls;

import io.arenadata.adbm.common.security.pki.SslState;
import io.arenadata.adbm.common.security.pki.SslStateHolder;
import io.arenadata.adbm.common.security.pki.VaultPkiProperties;
import io.arenadata.adbm.common.ssl.SslProperties;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.vertx.core.net.KeyCertOptions;
import io.vertx.core.net.TrustOptions;
import io.vertx.grpc.VertxServerBuilder;

import javax.net.ssl.SSLException;

public class VaultTLSConfigurer extends VertxTLSConfigurer {

    private final SslStateHolder sslStateHolder;
    private final VaultPkiProperties vaultPkiProperties;

    public VaultTLSConfigurer(
            SslProperties sslProperties,
            VaultPkiProperties vaultPkiProperties,
            SslStateHolder sslStateHolder
    ) {
        super(sslProperties);
        this.sslStateHolder = sslStateHolder;
        this.vaultPkiProperties = vaultPkiProperties;
    }

    @Override
    public void config(VertxServerBuilder builder) {
        // The state is read once, when config is called; the lambda keeps the managers of that
        // state even if a later state is installed in the holder.
        final SslState sslState = this.sslStateHolder.getRequired();

        builder.useSsl(options -> {
            applyCommonTlsOptions(options);

            // Trust and key material both come from the PKI state, not from any store in
            // SslProperties.
            options.setTrustOptions(TrustOptions.wrap(sslState.trustManagerFactory()));
            options.setKeyCertOptions(KeyCertOptions.wrap(sslState.keyManagerFactory()));
        });
    }

    /**
     * Called by applyCommonTlsOptions before any option is set, so a bad setting aborts server
     * setup before SSL is turned on.
     */
    @Override
    protected void validateConfig(ClientAuth clientAuth) {
        validateMtlsConfig(clientAuth);
    }

    @Override
    public void config(NettyChannelBuilder channelBuilder) {
        // Same one-time read as on the server side; a channel built now keeps the managers of the
        // current state.
        final SslState sslState = this.sslStateHolder.getRequired();

        try {
            // Client auth is not set here; only the certificate, trust, protocol and ciphers are
            // applied.
            channelBuilder.sslContext(GrpcSslContexts.forClient()
                    .keyManager(sslState.keyManagerFactory())
                    .trustManager(sslState.trustManagerFactory())
                    .protocols(sslProperties.getProtocol())
                    .ciphers(sslProperties.isCiphersDefined() ? sslProperties.getCiphers() : null)
                    .build()
            );
        } catch (SSLException e) {
            // SSLException is checked, so it is rethrown unchecked to keep the overridden
            // signature.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only an enabled Vault PKI triggers the check; any client-auth value that does not become
     * ClientAuth.REQUIRE then throws, and the message asks for "need". With PKI disabled every
     * value passes.
     */
    private void validateMtlsConfig(ClientAuth clientAuth) {
        if(this.vaultPkiProperties.isEnabled()){
            if (clientAuth != ClientAuth.REQUIRE) {
                throw new IllegalStateException(
                        ("Incorrect mTLS configuration: if Vault PKI is enabled, the value of the '%s' " +
                                "property must be '%s' to ensure mTLS").formatted(
                                "server.ssl.client-auth", "need")
                );
            }
        }
    }

}
