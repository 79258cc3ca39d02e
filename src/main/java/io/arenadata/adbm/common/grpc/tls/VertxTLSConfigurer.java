/*
 * Shared base for the gRPC TLS configurers: subclasses supply the key and trust material for a
 * server builder and a client channel builder. The base turns the common SslProperties settings
 * into Vert.x server options and calls an overridable validation hook first.
 */
package io.arenadata.adbm.common.grpc.tls;

import io.arenadata.adbm.common.ssl.SslProperties;
import io.arenadata.adbm.common.utils.SslUtils;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.grpc.VertxServerBuilder;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public abstract class VertxTLSConfigurer {

    protected final SslProperties sslProperties;

    public abstract void config(NettyChannelBuilder channelBuilder);
    public abstract void config(VertxServerBuilder builder);

    public VertxTLSConfigurer(SslProperties sslProperties) {
        this.sslProperties = sslProperties;
    }

    /**
     * Subclasses call this inside their useSsl lambda before setting trust and key options.
     */
    protected void applyCommonTlsOptions(HttpServerOptions options) {
        final ClientAuth clientAuth = SslUtils.getClientAuth(sslProperties.getClientAuth());
        // Validation runs before options are touched, so a failing hook leaves the options
        // unchanged.
        validateConfig(clientAuth);

        options.setSsl(true)
                .setUseAlpn(true)
                .setClientAuth(getVertxClientAuth(clientAuth))
                .addEnabledSecureTransportProtocol(sslProperties.getProtocol());

        // A null cipher list adds nothing, and blank entries are skipped; for example, ["",
        // "TLS_AES_128_GCM_SHA256"] adds only the second suite.
        Optional.ofNullable(sslProperties.getCiphers())
                .ifPresent(ciphers -> ciphers.stream()
                        .filter(StringUtils::isNotBlank)
                        .forEach(options::addEnabledCipherSuite));
    }

    /**
     * Empty by default, so any client-auth value is accepted unless a subclass overrides this.
     */
    protected void validateConfig(ClientAuth clientAuth) {
    }

    /**
     * Maps Netty's values to Vert.x: REQUIRE gives REQUIRED, OPTIONAL gives REQUEST, and NONE or
     * any other value gives NONE.
     */
    private io.vertx.core.http.ClientAuth getVertxClientAuth(ClientAuth clientAuth) {
        final io.vertx.core.http.ClientAuth auth;
        switch (clientAuth) {
            case REQUIRE: auth = io.vertx.core.http.ClientAuth.REQUIRED;
                break;
            case OPTIONAL: auth = io.vertx.core.http.ClientAuth.REQUEST;
                break;
            default: auth = io.vertx.core.http.ClientAuth.NONE;
                break;
        }
        return auth;
    }
}
