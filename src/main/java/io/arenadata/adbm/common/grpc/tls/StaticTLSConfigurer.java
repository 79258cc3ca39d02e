/*
 * Sets up TLS for the gRPC server and for client channels from fixed key store and trust store
 * settings in SslProperties. Both sides load their key and trust manager factories through
 * SslUtils from the same stores and passwords.
 */
package io.arenadata.adbm.common.grpc.tls;

import io.arenadata.adbm.common.ssl.SslProperties;
import io.arenadata.adbm.common.utils.SslUtils;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.vertx.core.net.KeyCertOptions;
import io.vertx.core.net.TrustOptions;
import io.vertx.grpc.VertxServerBuilder;

import javax.net.ssl.SSLException;

public class StaticTLSConfigurer extends VertxTLSConfigurer {

    public StaticTLSConfigurer(SslProperties sslProperties) {
        super(sslProperties);
    }

    @Override
    public void config(VertxServerBuilder builder) {
        // The shared options (client auth, ALPN, protocol, ciphers) are applied first, then the
        // store-based managers.
        builder.useSsl(options -> {
            applyCommonTlsOptions(options);

            // The factories are loaded inside the lambda, at the moment the builder applies the
            // SSL options.
            options.setTrustOptions(TrustOptions.wrap(
                    SslUtils.getTrustManagerFactory(sslProperties.getTrustStoreType(),
                            sslProperties.getTrustStore(),
                            sslProperties.getTrustStorePassword())
            ));

            options.setKeyCertOptions(KeyCertOptions.wrap(
                    SslUtils.getKeyManagerFactory(sslProperties.getKeyStoreType(),
                            sslProperties.getKeyStore(),
                            sslProperties.getKeyStorePassword())
            ));
        });
    }

    @Override
    public void config(NettyChannelBuilder channelBuilder) {
        try {
            // Unlike VaultTLSConfigurer, the client context here also sets client auth from the
            // same property the server uses.
            channelBuilder.sslContext(GrpcSslContexts.forClient()
                    .clientAuth(SslUtils.getClientAuth(sslProperties.getClientAuth()))
                    .keyManager(SslUtils.getKeyManagerFactory(sslProperties.getKeyStoreType(),
                            sslProperties.getKeyStore(),
                            sslProperties.getKeyStorePassword()))
                    .trustManager(SslUtils.getTrustManagerFactory(sslProperties.getTrustStoreType(),
                            sslProperties.getTrustStore(),
                            sslProperties.getTrustStorePassword()))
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
}
