/*
 * Checks the rotation timing: the scheduler keeps at most one periodic timer, and the service
 * fails without installed TLS state and skips a check while another is still running.
 */
package io.arenadata.adbm.common.security.pki;

import io.arenadata.adbm.common.grpc.GrpcChannelInvalidator;
import io.arenadata.adbm.common.grpc.ManagedVertxGrpcServer;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import static io.arenadata.adbm.common.security.pki.PkiTestSupport.join;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class RotationRulesTest {

    @Test
    void schedulerKeepsOneTimerAndSchedulesAgainAfterStop() {
        Vertx vertx = mock(Vertx.class);
        // Timer ids 1 then 2, so the test can tell which timer stop cancels.
        when(vertx.setPeriodic(anyLong(), any())).thenReturn(1L, 2L);
        VaultPkiRotationScheduler scheduler = new VaultPkiRotationScheduler(vertx, PkiTestSupport.properties(),
                mock(VaultPkiRotationService.class));

        // The second start must not add a timer. The period is the one-hour check interval,
        // 3,600,000 ms.
        scheduler.start();
        scheduler.start();
        verify(vertx, times(1)).setPeriodic(eq(3_600_000L), any());

        // Stop cancels timer 1, and a start after that schedules again.
        scheduler.stop();
        verify(vertx).cancelTimer(1L);
        scheduler.start();
        verify(vertx, times(2)).setPeriodic(eq(3_600_000L), any());
    }

    @Test
    void rotationFailsWithoutStateAndSkipsACheckWhileAnotherRuns() throws Exception {
        // A real Vert.x, because the service runs its work asynchronously and the test blocks
        // inside the CRL load.
        Vertx vertx = Vertx.vertx();
        try {
            VaultCrlLoader crlLoader = mock(VaultCrlLoader.class);
            SslStateHolder stateHolder = new SslStateHolder();
            VaultPkiRotationService service = new VaultPkiRotationService(vertx, mock(VaultPkiCertificateIssuer.class),
                    crlLoader, mock(SslStateFactory.class), stateHolder, mock(ManagedVertxGrpcServer.class),
                    mock(GrpcChannelInvalidator.class));

            // With no state installed, every call fails. The second failure shows the first left
            // no in-progress mark behind.
            assertTrue(service.rotateIfRequired().failed());
            assertTrue(service.rotateIfRequired().failed());

            stateHolder.install(new SslState(mock(ManagedCertificate.class), null,
                    mock(KeyManagerFactory.class), mock(TrustManagerFactory.class)));
            CountDownLatch loading = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            // The load signals that it has begun, waits for release, then fails as Vault would.
            when(crlLoader.load()).thenAnswer(call -> {
                loading.countDown();
                release.await();
                throw new IllegalStateException("Vault unavailable");
            });

            // The first check is now blocked inside load.
            Future<Void> running = service.rotateIfRequired();
            assertTrue(loading.await(10, TimeUnit.SECONDS));
            // A check that arrives while another runs completes at once as a success, without
            // loading.
            assertTrue(service.rotateIfRequired().succeeded());
            release.countDown();
            // The blocked check fails with the loader's error once released, and load ran only
            // once.
            assertThrows(CompletionException.class, () -> join(running));
            verify(crlLoader, times(1)).load();
        } finally {
            vertx.close();
        }
    }
}
