/*
 * Gets the first Vault PKI certificate and stores it in the shared SSL state holder, then starts
 * or stops the certificate rotation scheduler. initialize() must finish before the TLS configurers
 * build a server or channel, because VaultTLSConfigurer reads the holder with getRequired(). start
 * and stop only forward to the scheduler.
 */
package io.arenadata.adbm.common.grpc;

import io.arenadata.adbm.common.security.pki.SslStateHolder;
import io.arenadata.adbm.common.security.pki.VaultPkiRotationScheduler;
import io.arenadata.adbm.common.security.pki.VaultPkiSslBootstrap;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes dynamic Vault PKI material and manages automatic certificate rotation for a gRPC module.
 */
public class VaultPkiGrpcSecurityRuntime implements GrpcSecurityRuntime {

    private static final Logger log = LoggerFactory.getLogger(VaultPkiGrpcSecurityRuntime.class);

    private final Vertx vertx;
    private final VaultPkiSslBootstrap tlsBootstrap;
    private final SslStateHolder sslStateHolder;
    private final VaultPkiRotationScheduler rotationScheduler;

    @Override
    public Future<Void> initialize() {
        // The bootstrap runs off the event loop through executeBlocking; if it throws, the
        // returned future fails and nothing is installed in the holder.
        return vertx.executeBlocking(tlsBootstrap::initialize)
                .compose(state -> {
                    // Installing the state here makes it visible to every component that shares
                    // this holder.
                    sslStateHolder.install(state);
                    log.info(
                            "PKI certificate successfully set: serial={}, expiresAt={}",
                            state.certificate().serialNumber(),
                            state.certificate().notAfter()
                    );
                    return Future.succeededFuture();
                });
    }

    @Override
    public void start() {
        // Should run after initialize() has succeeded, so that rotation replaces an installed
        // state rather than racing the first one.
        rotationScheduler.start();
    }

    @Override
    public void stop() {
        rotationScheduler.stop();
    }

    public VaultPkiGrpcSecurityRuntime(
            Vertx vertx,
            VaultPkiSslBootstrap tlsBootstrap,
            SslStateHolder sslStateHolder,
            VaultPkiRotationScheduler rotationScheduler
    ) {
        this.vertx = vertx;
        this.tlsBootstrap = tlsBootstrap;
        this.sslStateHolder = sslStateHolder;
        this.rotationScheduler = rotationScheduler;
    }
}
