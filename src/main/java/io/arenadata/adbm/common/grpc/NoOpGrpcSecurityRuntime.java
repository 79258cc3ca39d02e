package io.arenadata.adbm.common.grpc;

import io.vertx.core.Future;

/**
 * No-op implementation used when no additional security runtime support is needed.
 */
public class NoOpGrpcSecurityRuntime implements GrpcSecurityRuntime {

    /**
     * Completes immediately, so startup never waits here.
     */
    @Override
    public Future<Void> initialize() {
        return Future.succeededFuture();
    }

    @Override
    public void start() {
        // NOOP
    }

    @Override
    public void stop() {
        // NOOP
    }
}
