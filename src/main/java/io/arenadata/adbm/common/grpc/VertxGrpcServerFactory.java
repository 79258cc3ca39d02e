package io.arenadata.adbm.common.grpc;

import io.vertx.grpc.VertxServer;

/**
 * Creates fresh VertxServer instances for one logical gRPC server lifecycle.
 */
public interface VertxGrpcServerFactory {

    /**
     * Called on every start that finds no current server, so it should return a new instance each
     * time.
     */
    VertxServer create();

}
