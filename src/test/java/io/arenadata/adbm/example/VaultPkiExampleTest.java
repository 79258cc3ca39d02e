/*
 * Runs ExampleApplication in a Spring test context against the PKI endpoint from PkiTestSupport
 * and checks certificate rotation end to end. It checks that the server presents the certificate
 * held in SslStateHolder and that rotateIfRequired swaps in a new one and revokes the old. It
 * checks that a failed gRPC restart puts the previous state back and revokes only the new
 * certificate, and that a revoked client certificate is refused after a rotation. The tests share
 * one context, so each reads its baseline from the holder rather than assuming one.
 */
package io.arenadata.adbm.example;

import io.arenadata.adbm.common.grpc.ManagedVertxGrpcServer;
import io.arenadata.adbm.common.grpc.tls.VaultTLSConfigurer;
import io.arenadata.adbm.common.security.pki.ManagedCertificate;
import io.arenadata.adbm.common.security.pki.PkiTestSupport;
import io.arenadata.adbm.common.security.pki.SslState;
import io.arenadata.adbm.common.security.pki.SslStateFactory;
import io.arenadata.adbm.common.security.pki.SslStateHolder;
import io.arenadata.adbm.common.security.pki.VaultCrlLoader;
import io.arenadata.adbm.common.security.pki.VaultPkiCertificateIssuer;
import io.arenadata.adbm.common.security.pki.VaultPkiProperties;
import io.arenadata.adbm.common.security.pki.VaultPkiRotationService;
import io.arenadata.adbm.common.ssl.SslProperties;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse.ServingStatus;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.vertx.core.Future;

import java.math.BigInteger;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

import static io.arenadata.adbm.common.security.pki.PkiTestSupport.freePort;
import static io.arenadata.adbm.common.security.pki.PkiTestSupport.join;
import static io.arenadata.adbm.common.security.pki.PkiTestSupport.serial;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doReturn;

/**
 * The Vault PKI jobs through the example's Spring context against the stand-in. Every certificate
 * is issued due for rotation (renew threshold 0), and the scheduler never ticks during the tests.
 */
@SpringBootTest(classes = ExampleApplication.class)
class VaultPkiExampleTest {

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("example.vault.uri", PkiTestSupport::vaultUri);
        // The port is taken once, so the supplier gives the same number on every call and the port
        // field below agrees with the server.
        int port = freePort();
        registry.add("example.grpc.port", () -> port);
        registry.add("server.vault.pki.renew-threshold", () -> "0");
        registry.add("server.vault.pki.check-interval", () -> "1h");
    }

    /**
     * A spy around the real server bean, so that one test can stub restart while all other calls
     * run the real code.
     */
    @MockitoSpyBean
    ManagedVertxGrpcServer grpcServer;
    @Autowired
    SslStateHolder stateHolder;
    @Autowired
    VaultPkiRotationService rotationService;
    @Autowired
    VaultPkiCertificateIssuer issuer;
    @Autowired
    VaultCrlLoader crlLoader;
    @Autowired
    SslStateFactory stateFactory;
    @Autowired
    ExampleGrpcChannels channels;
    @Autowired
    SslProperties sslProperties;
    @Autowired
    VaultPkiProperties pkiProperties;
    @Value("${example.grpc.port}")
    int port;

    @Test
    void serverPresentsIssuedCertificateAndAnswersHealthOverMtls() throws Exception {
        assertEquals(ServingStatus.SERVING, HealthGrpc.newBlockingStub(channels.get(ExampleApplication.SELF_CHANNEL))
                .check(HealthCheckRequest.getDefaultInstance()).getStatus());
        // A real handshake shows that the server actually uses the installed state, not only that
        // the holder has it.
        assertEquals(serial(stateHolder.getRequired().certificate()), presentedSerial());
    }

    @Test
    void dueCertificateIsReplacedAndOldOneRevoked() throws Exception {
        ManagedCertificate previous = stateHolder.getRequired().certificate();

        // join waits for the rotation to finish; with the zero threshold the current certificate
        // is due, so a new one is issued.
        join(rotationService.rotateIfRequired());

        BigInteger presented = presentedSerial();
        assertNotEquals(serial(previous), presented);
        assertEquals(serial(stateHolder.getRequired().certificate()), presented);
        assertTrue(revokedSerials().contains(serial(previous)));
        // The new server state also serves as the client identity here.
        assertEquals(ServingStatus.SERVING, health(stateHolder.getRequired()));
    }

    @Test
    void failedRestartRestoresPreviousStateAndRevokesNewCertificate() throws Exception {
        SslState previous = stateHolder.getRequired();
        Set<BigInteger> revokedBefore = revokedSerials();
        // Only the first restart call fails; later calls run the real method, so later rotations
        // in the shared context still work.
        doReturn(Future.failedFuture(new IllegalStateException("restart failed")))
                .doCallRealMethod().when(grpcServer).restart();

        assertThrows(CompletionException.class, () -> join(rotationService.rotateIfRequired()));

        // assertSame shows that the very object held before goes back, and the server still
        // presents its certificate.
        assertSame(previous, stateHolder.getRequired());
        assertEquals(serial(previous.certificate()), presentedSerial());
        // Exactly one serial was newly revoked, and it is not the kept certificate's, so it
        // belongs to the certificate issued for the rotation that was undone.
        Set<BigInteger> newlyRevoked = new HashSet<>(revokedSerials());
        newlyRevoked.removeAll(revokedBefore);
        assertEquals(1, newlyRevoked.size());
        assertFalse(newlyRevoked.contains(serial(previous.certificate())));
    }

    @Test
    void revokedClientIsRefusedOnceCrlIsTakenUp() {
        // A client identity built from a freshly issued certificate and the current CRL, outside
        // the holder the server uses.
        SslState client = stateFactory.create(issuer.issue(), crlLoader.load());
        assertEquals(ServingStatus.SERVING, health(client));

        issuer.revoke(client.certificate());
        // The test relies on this rotation for the server to take up the CRL that now lists the
        // client's serial.
        join(rotationService.rotateIfRequired());

        assertThrows(StatusRuntimeException.class, () -> health(client));
    }

    /**
     * Gives the client its own holder and configures the channel through VaultTLSConfigurer, so
     * the client presents clientState rather than the server's identity. The 10-second deadline
     * makes a stalled handshake fail instead of hang, and finally shuts the channel down even when
     * the call throws.
     */
    private ServingStatus health(SslState clientState) {
        SslStateHolder holder = new SslStateHolder();
        holder.install(clientState);
        NettyChannelBuilder builder = NettyChannelBuilder.forAddress("localhost", port);
        new VaultTLSConfigurer(sslProperties, pkiProperties, holder).config(builder);
        ManagedChannel channel = builder.build();
        try {
            return HealthGrpc.newBlockingStub(channel).withDeadlineAfter(10, TimeUnit.SECONDS)
                    .check(HealthCheckRequest.getDefaultInstance()).getStatus();
        } finally {
            channel.shutdownNow();
        }
    }

    /**
     * Performs a TLS handshake with the server's own key and trust managers, so a client
     * certificate is available if the server asks for one. It returns the serial of the first peer
     * certificate, which is the server's leaf.
     */
    private BigInteger presentedSerial() throws Exception {
        SslState state = stateHolder.getRequired();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(state.keyManagerFactory().getKeyManagers(), state.trustManagerFactory().getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port)) {
            socket.startHandshake();
            return ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSerialNumber();
        }
    }

    private Set<BigInteger> revokedSerials() {
        // X509CRL.getRevokedCertificates returns null when the CRL has no entries, and that null
        // is mapped to an empty set.
        return Optional.ofNullable(crlLoader.load().getRevokedCertificates()).orElse(Set.of()).stream()
                .map(X509CRLEntry::getSerialNumber).collect(Collectors.toSet());
    }
}
