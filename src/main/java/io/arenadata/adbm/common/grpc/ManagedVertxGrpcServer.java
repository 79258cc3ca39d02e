/*
 * Wraps one gRPC server slot so that start, stop and restart requests run one after another
 * instead of overlapping. Each public call appends its step to a single shared future chain under
 * the object lock. Each step first swallows any failure left by the previous step, so one failed
 * start or stop does not block later requests. Only a server that started successfully is
 * remembered, and a fresh instance is taken from the factory whenever the slot is empty.
 */
package io.arenadata.adbm.common.grpc;

import io.vertx.core.Future;
import io.vertx.grpc.VertxServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes gRPC server start and stop operations to avoid concurrent server lifecycle mutations.
 */
public class ManagedVertxGrpcServer {

    private static final Logger log = LoggerFactory.getLogger(ManagedVertxGrpcServer.class);

    private final VertxGrpcServerFactory serverFactory;
    /**
     * Tail of the operation chain; it starts completed so the first request runs at once, and it
     * is reassigned only inside synchronized methods.
     */
    private Future<Void> lifecycleOperation = Future.succeededFuture();
    /**
     * Set only after a successful start and cleared at the very start of a stop; null means the
     * next start builds a new server.
     */
    private VertxServer currentServer;

    public ManagedVertxGrpcServer(VertxGrpcServerFactory serverFactory) {
        this.serverFactory = serverFactory;
    }

    public synchronized Future<Void> start() {
        // recover() turns an earlier failure into success so this start still runs; the caller
        // still sees its own step's failure through the returned future.
        lifecycleOperation = lifecycleOperation
                .recover(error -> Future.succeededFuture())
                .compose(ignored -> doStart());

        return lifecycleOperation;
    }

    public synchronized Future<Void> stop() {
        lifecycleOperation = lifecycleOperation
                .recover(error -> Future.succeededFuture())
                .compose(ignored -> doStop())
                .mapEmpty();

        return lifecycleOperation;
    }

    public synchronized Future<Void> restart() {
        // If the stop step fails, compose() skips the start step and the returned future fails; a
        // later request recovers and can start again.
        lifecycleOperation = lifecycleOperation
                .recover(error -> Future.succeededFuture())
                .compose(ignored -> doStop())
                .compose(ignored -> doStart());

        return lifecycleOperation;
    }

    private Future<Void> doStart() {
        // A second start while a server is running is a no-op, so repeated start calls do not bind
        // twice.
        if (this.currentServer != null) {
            return Future.succeededFuture();
        }

        // A candidate that fails to start is never stored, so a retry asks the factory for a new
        // instance.
        final VertxServer candidate = serverFactory.create();

        return VertxServerFutures.start(candidate)
                .map(ignored -> {
                    this.currentServer = candidate;
                    log.info("Vert.x gRPC server started on port {}", candidate.getPort());
                    return null;
                })
                .recover(error -> {
                    log.error("Could not start Vert.x gRPC server", error);
                    return Future.failedFuture(error);
                })
                .mapEmpty();
    }

    private Future<Void> doStop() {
        final VertxServer server = this.currentServer;
        if (server == null) {
            return Future.succeededFuture();
        }

        // The reference is dropped before shutdown completes, so a failed shutdown still leaves
        // the slot empty for the next start.
        this.currentServer = null;
        return VertxServerFutures.shutdown(server)
                .map(ignored -> {
                    log.info("Vert.x gRPC server stopped");
                    return null;
                })
                .recover(error -> {
                    log.error("Could not stop Vert.x gRPC server", error);
                    return Future.failedFuture(error);
                })
                .mapEmpty();
    }

}
