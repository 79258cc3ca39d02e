package io.arenadata.adbm.common.security.pki;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the current immutable {@link SslState} and allows it to be replaced atomically.
 *
 * <p>
 * Uses {@link AtomicReference} to safely publish and read the current TLS state
 * across multiple threads.
 * </p>
 */
public class SslStateHolder {

    /**
     * Empty until the first install. Readers see either nothing or a completely built state, never
     * a partial one.
     */
    private final AtomicReference<SslState> state = new AtomicReference<>();

    /**
     * Replaces the current TLS state with a new one.
     *
     * @param newState new SSL state to publish
     */
    public void install(SslState newState) {
        // null is rejected here. Emptying the holder goes through clear().
        state.set(Objects.requireNonNull(newState));
    }

    /**
     * Returns the current TLS state or throws if it is not initialized.
     *
     * @return current SSL state
     */
    public SslState getRequired() {
        // Read once, so the null check and the returned value refer to the same instance even if
        // install runs concurrently.
        SslState current = state.get();
        if (current == null)
            throw new IllegalStateException("TLS state is not initialized");
        return current;
    }

    /**
     * Returns the current TLS state if present.
     *
     * @return optional SSL state
     */
    public Optional<SslState> get() {
        return Optional.ofNullable(state.get());
    }

    /**
     * Clears the current TLS state.
     */
    public void clear() {
        state.set(null);
    }

}
