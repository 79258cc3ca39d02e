/*
 * Spring Boot wiring for a gRPC health service over TLS: one Vert.x instance, a Vault client, a
 * server whose TLS comes from a VertxTLSConfigurer, and client channels that use the same
 * configurer. The static configurer and no-op runtime beans exist only while
 * server.vault.pki.enabled is false or absent; otherwise another bean of each type must exist, or
 * the context fails to start. Lifecycle drives the shared objects in order: it initializes the
 * runtime, starts the server, starts the runtime, then sends one health check over a channel to
 * the server. On shutdown it stops the runtime, closes the channels and stops the server.
 */
package io.arenadata.adbm.example;

import io.arenadata.adbm.common.grpc.GrpcSecurityRuntime;
import io.arenadata.adbm.common.grpc.ManagedVertxGrpcServer;
import io.arenadata.adbm.common.grpc.NoOpGrpcSecurityRuntime;
import io.arenadata.adbm.common.grpc.tls.StaticTLSConfigurer;
import io.arenadata.adbm.common.grpc.tls.VertxTLSConfigurer;
import io.arenadata.adbm.common.security.pki.VaultPkiConfiguration;
import io.arenadata.adbm.common.ssl.SslProperties;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.protobuf.services.HealthStatusManager;
import io.vertx.core.Vertx;
import io.vertx.grpc.VertxServerBuilder;

import java.net.URI;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.vault.authentication.TokenAuthentication;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultOperations;
import org.springframework.vault.core.VaultTemplate;

/**
 * Example host of the library's gRPC TLS, doing the host application's part and no more: it serves
 * the standard gRPC health service over TLS from Vault PKI, or, where server.vault.pki.enabled is
 * not true, from the key and trust stores of server.ssl.*, and asks its own health over a client
 * channel.
 */
@Slf4j
@SpringBootApplication
@Import(VaultPkiConfiguration.class)
@EnableConfigurationProperties(SslProperties.class)
public class ExampleApplication {

    /**
     * Key of the channel that Lifecycle opens to this application's own server.
     * ExampleGrpcChannels keeps one channel per key, so repeated gets with this key share a
     * channel until it is invalidated.
     */
    public static final String SELF_CHANNEL = "self";

    /**
     * Property name shared by both conditional beans, so the static configurer and the no-op
     * runtime are switched on and off together.
     */
    private static final String PKI_ENABLED = "server.vault.pki.enabled";

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * close is called when the context shuts down, so the Vert.x event loops end with the
     * application.
     */
    @Bean(destroyMethod = "close")
    public Vertx coreVertx() {
        return Vertx.vertx();
    }

    /**
     * Vault client built from example.vault.uri, authenticating with the fixed token
     * example.vault.token.
     */
    @Bean
    public VaultOperations vaultOperations(@Value("${example.vault.uri}") URI uri,
                                           @Value("${example.vault.token}") String token) {
        return new VaultTemplate(VaultEndpoint.from(uri), new TokenAuthentication(token));
    }

    /**
     * The qualifier picks the coreVertx bean by name, so injection still works if the context
     * holds more than one Vertx.
     */
    @Bean
    public ManagedVertxGrpcServer managedVertxGrpcServer(@Qualifier("coreVertx") Vertx vertx,
                                                         VertxTLSConfigurer tlsConfigurer,
                                                         @Value("${example.grpc.port}") int port) {
        // Created once, outside the supplier, so every server the supplier builds serves the same
        // health status object.
        HealthStatusManager health = new HealthStatusManager();
        // ManagedVertxGrpcServer gets a supplier rather than a server, so each call builds a fresh
        // server. tlsConfigurer.config runs inside it, so a rebuilt server takes the TLS state
        // current at that moment.
        return new ManagedVertxGrpcServer(() -> {
            VertxServerBuilder builder = VertxServerBuilder.forAddress(vertx, "localhost", port)
                    .addService(health.getHealthService());
            tlsConfigurer.config(builder);
            return builder.build();
        });
    }

    /**
     * The channels dial localhost on the same example.grpc.port as the server, so they reach this
     * application's own server.
     */
    @Bean
    public ExampleGrpcChannels grpcChannelInvalidator(VertxTLSConfigurer tlsConfigurer,
                                                      @Value("${example.grpc.port}") int port) {
        return new ExampleGrpcChannels(tlsConfigurer, "localhost", port);
    }

    /**
     * With matchIfMissing, an absent property counts as false. Any value other than false, not
     * only true, leaves this bean out.
     */
    @Bean
    @ConditionalOnProperty(name = PKI_ENABLED, havingValue = "false", matchIfMissing = true)
    public VertxTLSConfigurer staticTLSConfigurer(SslProperties sslProperties) {
        return new StaticTLSConfigurer(sslProperties);
    }

    @Bean
    @ConditionalOnProperty(name = PKI_ENABLED, havingValue = "false", matchIfMissing = true)
    public GrpcSecurityRuntime noOpGrpcSecurityRuntime() {
        return new NoOpGrpcSecurityRuntime();
    }

    /**
     * Lifecycle gets whichever GrpcSecurityRuntime the context provides: the no-op one when PKI is
     * off, another otherwise.
     */
    @Bean
    public Lifecycle exampleLifecycle(GrpcSecurityRuntime runtime, ManagedVertxGrpcServer server,
                                      ExampleGrpcChannels channels) {
        return new Lifecycle(runtime, server, channels);
    }

    /**
     * Brings up the security runtime, then the server, then the rotation checks, and asks the
     * server's health over its own client channel; takes them down in reverse on shutdown.
     */
    @RequiredArgsConstructor
    public static class Lifecycle implements ApplicationRunner, DisposableBean {

        private final GrpcSecurityRuntime runtime;
        private final ManagedVertxGrpcServer server;
        private final ExampleGrpcChannels channels;

        @Override
        public void run(ApplicationArguments args) {
            // compose starts the server only after initialize succeeds. join blocks the runner
            // until both finish, and a failure of either surfaces as a CompletionException that
            // aborts application startup.
            runtime.initialize()
                    .compose(ignored -> server.start())
                    .toCompletionStage().toCompletableFuture().join();
            // Runs only once the server has started, so whatever runtime.start begins finds a
            // running server.
            runtime.start();
            // The default request names no service, so it asks for the server's overall status.
            // The call blocks and travels over the TLS client channel.
            HealthCheckResponse answer = HealthGrpc.newBlockingStub(channels.get(SELF_CHANNEL))
                    .check(HealthCheckRequest.getDefaultInstance());
            log.info("Health answer over the TLS client channel: {}", answer.getStatus());
        }

        @Override
        public void destroy() {
            // The runtime stops first, so it does no more work while the channels and the server
            // are closed.
            runtime.stop();
            // Client channels are shut down before the server they point at.
            channels.invalidateAll();
            // join keeps destroy from returning until the server has stopped.
            server.stop().toCompletionStage().toCompletableFuture().join();
        }
    }
}
