/*
 * Turns VertxServer's callback-style start and shutdown into Vert.x futures by passing a fresh
 * Promise as the handler and returning its future.
 */
package io.arenadata.adbm.common.grpc;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.grpc.VertxServer;

public final class VertxServerFutures {

    public static Future<Void> start(VertxServer server) {
        final Promise<Void> promise = Promise.promise();
        server.start(promise);
        return promise.future();
    }

    public static Future<Void> shutdown(VertxServer server) {
        final Promise<Void> promise = Promise.promise();
        server.shutdown(promise);
        return promise.future();
    }

    /**
     * Throws even when called by reflection, so the class is used only through its static methods.
     */
    private VertxServerFutures() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
