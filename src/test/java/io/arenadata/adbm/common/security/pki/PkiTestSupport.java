/*
 * Shared test support for the PKI tests: one Vault PKI server for the whole run, a token client
 * for it, PKI settings, an issuer, signed CRLs, serial parsing, free ports and blocking on Vert.x
 * futures.
 */
package io.arenadata.adbm.common.security.pki;

import io.arenadata.adbm.stubs.vault.VaultPkiStandIn;
import io.vertx.core.Future;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URI;
import java.security.KeyPairGenerator;
import java.security.cert.X509CRL;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.vault.authentication.TokenAuthentication;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;

/**
 * One Vault PKI stand-in for the whole test run, and what the tests build around it.
 */
public final class PkiTestSupport {

    /**
     * Started once when the class loads, and shared by every test class in the same JVM.
     */
    public static final VaultPkiStandIn STAND_IN = startStandIn();

    /**
     * Plain HTTP on loopback, on the port the server was given.
     */
    public static String vaultUri() {
        return "http://127.0.0.1:" + STAND_IN.port();
    }

    public static VaultTemplate vault() {
        // Token authentication with the fixed token "test".
        return new VaultTemplate(VaultEndpoint.from(URI.create(vaultUri())), new TokenAuthentication("test"));
    }

    public static VaultPkiProperties properties() {
        // A one-hour check interval (3,600,000 ms, as RotationRulesTest expects) and a renew
        // threshold of 0.5. Each call returns a new object, so tests can change it freely.
        return VaultPkiProperties.builder().enabled(true).mount("pki").role("test").commonName("localhost")
                .ipSubjectAltNames(List.of("127.0.0.1")).ttl(Duration.ofHours(1)).renewThreshold(0.5)
                .checkInterval(Duration.ofHours(1)).build();
    }

    public static VaultPkiCertificateIssuer issuer(VaultPkiProperties properties) {
        // The PKI operations use the mount from the properties, so changing the mount changes the
        // Vault path.
        return new VaultPkiCertificateIssuer(vault().opsForPki(properties.getMount()), properties);
    }

    /**
     * A CRL with the given validity, nextUpdate left out where null.
     */
    @SneakyThrows
    public static X509CRL crl(Instant thisUpdate, Instant nextUpdate) {
        // The CRL's issuer name is always CN=test. A fresh EC key signs each CRL, so the signature
        // ties to no certificate.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=test"), Date.from(thisUpdate));
        if (nextUpdate != null) {
            builder.setNextUpdate(Date.from(nextUpdate));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        return new JcaX509CRLConverter().getCRL(builder.build(
                new JcaContentSignerBuilder("SHA256withECDSA").build(generator.generateKeyPair().getPrivate())));
    }

    public static BigInteger serial(ManagedCertificate certificate) {
        // Drops the colons and reads the rest as hex: "01:0a" becomes "010a", which is 266.
        return new BigInteger(certificate.serialNumber().replace(":", ""), 16);
    }

    @SneakyThrows
    public static int freePort() {
        // Port 0 lets the system choose a free port, which is read before the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Blocks until the future completes; a failure is thrown as a CompletionException.
     */
    public static <T> T join(Future<T> future) {
        return future.toCompletionStage().toCompletableFuture().join();
    }

    @SneakyThrows
    private static VaultPkiStandIn startStandIn() {
        // Port 0 asks for any free port; vaultUri reads the chosen one back.
        return VaultPkiStandIn.start(0);
    }

    private PkiTestSupport() {
    }
}
