package io.arenadata.adbm.common.utils;

import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Key and trust managers from the stores named in SslProperties, and the client-auth mode of
 * "server.ssl.client-auth". These run inside Vert.x handlers, so every failure leaves as
 * IllegalStateException.
 */
public final class SslUtils {

    public static KeyManagerFactory getKeyManagerFactory(String type, String path, String password) {
        try {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(loadStore(type, path, password), toChars(password));
            return factory;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not load key store " + path, e);
        }
    }

    public static TrustManagerFactory getTrustManagerFactory(String type, String path, String password) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(loadStore(type, path, password));
            return factory;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not load trust store " + path, e);
        }
    }

    /**
     * Takes the values of "server.ssl.client-auth": "need" requires a client certificate, "want"
     * asks for one, and anything else, null included, asks for none.
     */
    public static ClientAuth getClientAuth(String clientAuth) {
        if ("need".equalsIgnoreCase(clientAuth)) {
            return ClientAuth.REQUIRE;
        }
        if ("want".equalsIgnoreCase(clientAuth)) {
            return ClientAuth.OPTIONAL;
        }
        return ClientAuth.NONE;
    }

    /**
     * SslProperties keeps the path without its "file:" or "classpath:" prefix, so the store is read
     * from that file where it exists and from the classpath resource of that name otherwise.
     */
    private static KeyStore loadStore(String type, String path, String password) throws GeneralSecurityException {
        Path file = Path.of(path);
        try (InputStream in = Files.isRegularFile(file)
                ? Files.newInputStream(file)
                : SslUtils.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Store not found as a file or on the classpath: " + path);
            }
            KeyStore store = KeyStore.getInstance(type);
            store.load(in, toChars(password));
            return store;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read store " + path, e);
        }
    }

    private static char[] toChars(String password) {
        return password == null ? null : password.toCharArray();
    }

    private SslUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
