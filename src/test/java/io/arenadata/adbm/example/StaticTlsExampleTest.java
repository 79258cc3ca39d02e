/*
 * Runs ExampleApplication with Vault PKI switched off and its TLS taken from fixed PKCS12 files. A
 * certificate for localhost is issued from the PKI endpoint that PkiTestSupport provides. It is
 * stored as a key store in a temporary folder and as a trust store in the test classpath root. The
 * application's own gRPC channel must then get SERVING from the health service over mutual TLS.
 */
package io.arenadata.adbm.example;

import io.arenadata.adbm.common.security.pki.PkiTestSupport;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse.ServingStatus;
import io.grpc.health.v1.HealthGrpc;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.vault.support.CertificateBundle;
import org.springframework.vault.support.VaultCertificateRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StaticTlsExampleTest {

    private static final String PASSWORD = "changeit";

    @Test
    void staticStoresServeAndConnectOverMtls(@TempDir Path dir) throws Exception {
        CertificateBundle bundle = PkiTestSupport.vault().opsForPki("pki").issueCertificate("static",
                VaultCertificateRequest.builder().commonName("localhost").ttl(Duration.ofHours(1)).build())
                .getRequiredData();
        Path keyStore = write(bundle.createKeyStore("example", true, PASSWORD), dir.resolve("keystore.p12"));
        // The trust store is written into the directory the test classes load from, before the
        // context starts, so that the classpath: location given below can be resolved.
        Path classpathRoot = Path.of(StaticTlsExampleTest.class.getResource("/").toURI());
        write(bundle.createTrustStore(true), classpathRoot.resolve("static-truststore.p12"));

        // try-with-resources closes the context, which stops the server even when the health check
        // fails.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class).run(
                "--server.vault.pki.enabled=false",
                "--example.grpc.port=" + PkiTestSupport.freePort(),
                "--server.ssl.key-store=file:" + keyStore,
                "--server.ssl.key-store-type=PKCS12",
                "--server.ssl.key-store-password=" + PASSWORD,
                "--server.ssl.trust-store=classpath:static-truststore.p12",
                "--server.ssl.trust-store-type=PKCS12",
                "--server.ssl.trust-store-password=" + PASSWORD)) {
            // The channel comes from the application's own ExampleGrpcChannels bean, so the client
            // side uses the same static stores as the server.
            assertEquals(ServingStatus.SERVING, HealthGrpc.newBlockingStub(
                    context.getBean(ExampleGrpcChannels.class).get(ExampleApplication.SELF_CHANNEL))
                    .check(HealthCheckRequest.getDefaultInstance()).getStatus());
        }
    }

    /**
     * Stores the key store under the same PASSWORD the properties pass in, and returns the path so
     * the call can be used inline.
     */
    private static Path write(KeyStore store, Path file) throws Exception {
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
        return file;
    }
}
