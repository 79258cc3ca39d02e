/*
 * Checks ManagedVertxGrpcServer against mocked servers built by its supplier. A started server is
 * reused, a stop leads to a fresh build, and a server whose start failed is dropped and never shut
 * down.
 */
package io.arenadata.adbm.common.grpc;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.grpc.VertxServer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

import static io.arenadata.adbm.common.security.pki.PkiTestSupport.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class ManagedVertxGrpcServerTest {

    @Test
    void keepsOneServerMakesANewOneAfterStopAndLeavesNoneAfterAFailedStart() {
        // One start outcome per built server, taken in order: the third server built fails to
        // start and the others succeed.
        Deque<Boolean> starts = new ArrayDeque<>(List.of(true, true, false, true));
        List<VertxServer> created = new ArrayList<>();
        ManagedVertxGrpcServer managed = new ManagedVertxGrpcServer(() -> {
            VertxServer server = server(starts.pop());
            created.add(server);
            return server;
        });

        join(managed.start());
        // A second start while running must not call the supplier, so created stays at one.
        join(managed.start());
        assertEquals(1, created.size());

        join(managed.stop());
        // Start after stop builds a second server; the first must have been shut down.
        join(managed.start());
        assertEquals(2, created.size());
        verify(created.get(0)).shutdown(any());

        join(managed.stop());
        // The third server fails, and join reports that as a CompletionException.
        assertThrows(CompletionException.class, () -> join(managed.start()));
        // The failed server is not kept, so this start builds a fourth. Only the fourth is shut
        // down by the next stop; the third never is.
        join(managed.start());
        assertEquals(4, created.size());
        join(managed.stop());
        verify(created.get(2), never()).shutdown(any());
        verify(created.get(3)).shutdown(any());
    }

    /**
     * The mock calls the start and shutdown handlers at once, inside the call, so each returned
     * future is already complete.
     */
    private static VertxServer server(boolean starts) {
        VertxServer server = mock(VertxServer.class);
        when(server.start(any())).thenAnswer(call -> {
            call.<Handler<AsyncResult<Void>>>getArgument(0)
                    .handle(starts ? Future.succeededFuture() : Future.failedFuture("port in use"));
            return server;
        });
        when(server.shutdown(any())).thenAnswer(call -> {
            call.<Handler<AsyncResult<Void>>>getArgument(0).handle(Future.succeededFuture());
            return server;
        });
        return server;
    }
}
