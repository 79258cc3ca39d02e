/*
 * Keeps the CA, the revoked serials and the encoded CRL in fields, and answers requests one at a
 * time in a synchronized handler. Each issue makes a new RSA key and certificate, and each revoke
 * rebuilds the CRL.
 */
package io.arenadata.adbm.stubs.vault;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Vault PKI secrets engine, used by this library's tests and example in place of
 * Vault; it is not Vault. At start it makes a CA, then on the JDK's HTTP server at 127.0.0.1 it
 * issues certificates signed by that CA ({@code POST /v1/{mount}/issue/{role}}), records revoked
 * serials ({@code POST /v1/{mount}/revoke}) and serves the DER CRL ({@code GET /v1/{mount}/crl}),
 * rebuilt when a serial is revoked and served unchanged otherwise. It takes any mount, role and
 * token, and writes certificates and keys as base64 DER, as Vault does for the format "der" that
 * spring-vault asks for.
 */
public class VaultPkiStandIn {

    private static final Logger log = LoggerFactory.getLogger(VaultPkiStandIn.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern ISSUE = Pattern.compile("/v1/.+/issue/[^/]+");
    private static final Pattern REVOKE = Pattern.compile("/v1/.+/revoke");
    private static final Pattern CRL = Pattern.compile("/v1/.+/crl");
    private static final Duration BACKDATE = Duration.ofSeconds(30);
    private static final Duration CRL_LIFETIME = Duration.ofHours(72);

    private final SecureRandom random = new SecureRandom();
    private final Map<BigInteger, Date> revoked = new LinkedHashMap<>();
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    private final HttpServer server;
    private byte[] crl;

    public static void main(String[] args) throws Exception {
        VaultPkiStandIn standIn = start(Integer.getInteger("vault.stand-in.port", 8200));
        log.info("Vault PKI stand-in listening on http://127.0.0.1:{}", standIn.port());
    }

    /**
     * Starts on the given port of 127.0.0.1; 0 takes a free one.
     */
    public static VaultPkiStandIn start(int port) throws Exception {
        return new VaultPkiStandIn(port);
    }

    /**
     * The CA is made afresh at each start and held only in memory, so certificates from an earlier
     * run no longer chain to it. Vault instead keeps its CA in storage and needs one generated or
     * imported before it can issue.
     */
    private VaultPkiStandIn(int port) throws Exception {
        caKeys = newKeyPair();
        X500Name caName = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "Vault PKI stand-in CA").build();
        Instant now = Instant.now();
        caCertificate = sign(new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, Date.from(now.minus(BACKDATE)),
                Date.from(now.plus(Duration.ofDays(3650))), caName, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
        crl = buildCrl();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if ("GET".equals(method) && CRL.matcher(path).matches()) {
                respond(exchange, 200, "application/pkix-crl", crl);
            } else if ("POST".equals(method) && ISSUE.matcher(path).matches()) {
                respondJson(exchange, 200, issue(MAPPER.readTree(exchange.getRequestBody())));
            } else if ("POST".equals(method) && REVOKE.matcher(path).matches()) {
                respondJson(exchange, 200, revoke(MAPPER.readTree(exchange.getRequestBody())));
            } else {
                respondJson(exchange, 404, Map.of("errors", List.of("no handler for " + method + " " + path)));
            }
        } catch (Exception e) {
            log.error("Vault PKI stand-in could not answer {} {}", method, path, e);
            respondJson(exchange, 500, Map.of("errors", List.of(String.valueOf(e.getMessage()))));
        }
    }

    private Map<String, Object> issue(JsonNode request) throws Exception {
        String commonName = request.path("common_name").asText();
        // Without a numeric ttl this falls back to a fixed 30 days, including for a duration
        // string such as 1h, which Vault accepts. When no ttl is sent, Vault uses the role's or
        // the mount's TTL instead.
        long ttlSeconds = request.path("ttl").asLong(Duration.ofDays(30).toSeconds());
        List<GeneralName> names = new ArrayList<>(List.of(new GeneralName(GeneralName.dNSName, commonName)));
        for (String altName : splitList(request.path("alt_names").asText())) {
            names.add(new GeneralName(GeneralName.dNSName, altName));
        }
        for (String ip : splitList(request.path("ip_sans").asText())) {
            names.add(new GeneralName(GeneralName.iPAddress, ip));
        }

        KeyPair keys = newKeyPair();
        BigInteger serial = new BigInteger(128, random);
        Instant now = Instant.now();
        X509Certificate certificate = sign(new JcaX509v3CertificateBuilder(caCertificate, serial,
                Date.from(now.minus(BACKDATE)), Date.from(now.plusSeconds(ttlSeconds)),
                new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName).build(), keys.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(GeneralName[]::new)))
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
                        new KeyPurposeId[]{KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth})));

        String issuingCa = base64(caCertificate.getEncoded());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("certificate", base64(certificate.getEncoded()));
        data.put("issuing_ca", issuingCa);
        data.put("ca_chain", List.of(issuingCa));
        // PKCS#1, as Vault writes an RSA key.
        data.put("private_key", base64(PrivateKeyInfo.getInstance(keys.getPrivate().getEncoded())
                .parsePrivateKey().toASN1Primitive().getEncoded()));
        data.put("private_key_type", "rsa");
        data.put("serial_number", colonHex(serial));
        log.info("Issued certificate: commonName={}, serial={}", commonName, data.get("serial_number"));
        // The reply holds only lease_duration and data, and data has no expiration field, although
        // a Vault reply also carries one.
        return Map.of("lease_duration", ttlSeconds, "data", data);
    }

    private Map<String, Object> revoke(JsonNode request) throws Exception {
        String serial = request.path("serial_number").asText();
        Date revokedAt = new Date();
        revoked.putIfAbsent(new BigInteger(serial.replace(":", ""), 16), revokedAt);
        crl = buildCrl();
        log.info("Revoked certificate: serial={}", serial);
        return Map.of("data", Map.of("revocation_time", revokedAt.toInstant().getEpochSecond()));
    }

    private byte[] buildCrl() throws Exception {
        Date now = new Date();
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(caCertificate, now);
        builder.setNextUpdate(Date.from(now.toInstant().plus(CRL_LIFETIME)));
        revoked.forEach((serial, at) -> builder.addCRLEntry(serial, at, CRLReason.unspecified));
        return builder.build(signer(caKeys.getPrivate())).getEncoded();
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(caKeys.getPrivate())));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static List<String> splitList(String commaSeparated) {
        return commaSeparated.isBlank() ? List.of() : List.of(commaSeparated.split("\\s*,\\s*"));
    }

    /**
     * Lower-case hex byte pairs joined by colons, as Vault writes serial numbers.
     */
    private static String colonHex(BigInteger serial) {
        String hex = serial.toString(16);
        return String.join(":", (hex.length() % 2 == 0 ? hex : "0" + hex).split("(?<=\\G..)"));
    }

    private static String base64(byte[] der) {
        return Base64.getEncoder().encodeToString(der);
    }

    private static void respondJson(HttpExchange exchange, int status, Object body) throws IOException {
        respond(exchange, status, "application/json", MAPPER.writeValueAsBytes(body));
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
