package io.arenadata.adbm.common.grpc;

import io.vertx.core.Future;

/**
 * Runs security-related lifecycle hooks for a gRPC module around server startup.
 */
public interface GrpcSecurityRuntime {

    /**
     * Returns a future so callers can wait for setup to finish before starting the server.
     */
    Future<Void> initialize();

    void start();

    void stop();

}
