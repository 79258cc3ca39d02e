/*
 * Wires Vault PKI mTLS only when server.vault.pki.enabled is "true", and every bean shares the one
 * VaultPkiProperties instance. PKI operations bound to the configured mount feed the certificate
 * issuer. The issuer, CRL loader and state factory are handed both to the bootstrap and to the
 * rotation service. A single SslStateHolder is shared by the TLS configurer, the rotation service
 * and the gRPC security runtime. The scheduler drives the rotation service, and the runtime
 * combines bootstrap, holder and scheduler.
 */
package io.arenadata.adbm.common.security.pki;

import io.arenadata.adbm.common.grpc.GrpcChannelInvalidator;
import io.arenadata.adbm.common.grpc.GrpcSecurityRuntime;
import io.arenadata.adbm.common.grpc.ManagedVertxGrpcServer;
import io.arenadata.adbm.common.grpc.VaultPkiGrpcSecurityRuntime;
import io.arenadata.adbm.common.grpc.tls.VaultTLSConfigurer;
import io.arenadata.adbm.common.grpc.tls.VertxTLSConfigurer;
import io.arenadata.adbm.common.ssl.SslProperties;
import io.vertx.core.Vertx;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.vault.core.VaultOperations;
import org.springframework.vault.core.VaultPkiOperations;

/**
 * Spring configuration for Vault PKI mTLS.
 */
@ConditionalOnProperty(
        prefix = "server.vault.pki",
        name = "enabled",
        havingValue = "true"
)
@Configuration
@EnableConfigurationProperties({
        // SslProperties is bound here because the TLS configurer bean below consumes it.
        VaultPkiProperties.class,
        SslProperties.class
})
public class VaultPkiConfiguration {

    private final VaultPkiProperties vaultPkiProperties;

    public VaultPkiConfiguration(VaultPkiProperties vaultPkiProperties) {
        this.vaultPkiProperties = vaultPkiProperties;
    }

    /**
     * Creates a VertxTLSConfigurer backed by the Vault PKI TLS state.
     *
     * @param sslProperties ssl properties
     * @param tlsStateHolder holder of the current TLS state
     * @return Vert.x server TLS configurer
     */
    @Bean
    public VertxTLSConfigurer vaultVertxServerTLSConfigurer(SslProperties sslProperties, SslStateHolder tlsStateHolder) {
        // Receives the same SslStateHolder instance that the rotation service and the security
        // runtime get.
        return new VaultTLSConfigurer(sslProperties, vaultPkiProperties, tlsStateHolder);
    }

    @Bean
    public VaultPkiOperations vaultPkiOperations(VaultOperations vaultOperations) {
        // Issuance is scoped to this mount, and VaultCrlLoader builds its CRL path from the same
        // mount property, so certificates and the revocation list come from one PKI mount.
        return vaultOperations.opsForPki(vaultPkiProperties.getMount());
    }

    @Bean
    public VaultPkiCertificateIssuer vaultPkiCertificateIssuer(VaultPkiOperations vaultPkiOperations) {
        return new VaultPkiCertificateIssuer(vaultPkiOperations, vaultPkiProperties);
    }

    @Bean
    public SslStateFactory vaultVertxTlsStateFactory() {
        // SslStateFactory holds only constants, so one shared instance serves both the bootstrap
        // and the rotation service.
        return new SslStateFactory();
    }

    @Bean
    public VaultPkiSslBootstrap vaultPkiTlsBootstrap(
            VaultPkiCertificateIssuer vaultPkiCertificateIssuer,
            VaultCrlLoader vaultCrlLoader,
            SslStateFactory sslStateFactory) {
        return new VaultPkiSslBootstrap(vaultPkiCertificateIssuer, vaultCrlLoader, sslStateFactory);
    }

    /**
     * The gRPC server and the channel invalidator come from the host application; the rest from
     * this configuration.
     */
    @Bean
    public VaultPkiRotationService vaultPkiRotationService(
            @Qualifier("coreVertx") Vertx vertx,
            VaultPkiCertificateIssuer vaultPkiCertificateIssuer,
            VaultCrlLoader vaultCrlLoader,
            SslStateFactory sslStateFactory,
            SslStateHolder sslStateHolder,
            ManagedVertxGrpcServer grpcServer,
            GrpcChannelInvalidator grpcChannelInvalidator) {
        // Both this service and the scheduler run on the Vertx bean qualified as coreVertx.
        return new VaultPkiRotationService(vertx, vaultPkiCertificateIssuer, vaultCrlLoader, sslStateFactory,
                sslStateHolder, grpcServer, grpcChannelInvalidator);
    }

    @Bean
    public VaultPkiRotationScheduler vaultPkiRotationScheduler(
            @Qualifier("coreVertx") Vertx vertx,
            VaultPkiRotationService rotationService) {
        // The scheduler receives the rotation service rather than the holder, so state changes go
        // through that service.
        return new VaultPkiRotationScheduler(vertx, vaultPkiProperties, rotationService);
    }

    @Bean
    public GrpcSecurityRuntime agentGrpcSecurityRuntime(
            @Qualifier("coreVertx") Vertx vertx,
            VaultPkiSslBootstrap tlsBootstrap,
            SslStateHolder sslStateHolder,
            VaultPkiRotationScheduler rotationScheduler) {
        // The runtime is exposed through the GrpcSecurityRuntime type, so consumers depend on that
        // type rather than on the Vault-specific class.
        return new VaultPkiGrpcSecurityRuntime(vertx, tlsBootstrap, sslStateHolder, rotationScheduler);
    }

    @Bean
    public VaultCrlLoader vaultCrlLoader(VaultOperations vaultOperations) {
        // This bean takes the plain VaultOperations rather than the PKI-scoped operations, because
        // the loader sends its own GET that asks for an application/pkix-crl body.
        return new VaultCrlLoader(vaultOperations, vaultPkiProperties);
    }

    @Bean
    public SslStateHolder tlsStateHolder() {
        // As a singleton bean, this one holder is injected everywhere above, so state installed
        // through one consumer is seen by the others.
        return new SslStateHolder();
    }
}
