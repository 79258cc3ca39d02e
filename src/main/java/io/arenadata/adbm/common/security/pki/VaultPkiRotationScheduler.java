/*
 * Runs the rotation service's check on a Vert.x periodic timer and only logs a failed check
 * instead of passing it on. Start and stop are synchronized and share the timer id, so a repeated
 * call to either one does nothing.
 */
package io.arenadata.adbm.common.security.pki;

import io.vertx.core.Vertx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VaultPkiRotationScheduler {

    private static final Logger log = LoggerFactory.getLogger(VaultPkiRotationScheduler.class);

    private final Vertx vertx;

    private final VaultPkiProperties properties;

    private final VaultPkiRotationService rotationService;

    /**
     * Null while stopped; holds the Vert.x timer id while running.
     */
    private Long timerId;

    public VaultPkiRotationScheduler(Vertx vertx,
                                     VaultPkiProperties properties,
                                     VaultPkiRotationService rotationService) {
        this.vertx = vertx;
        this.properties = properties;
        this.rotationService = rotationService;
    }

    public synchronized void start() {
        if (timerId != null) {
            return;
        }
        long interval = properties.getCheckInterval().toMillis();
        // The first check fires one interval after start, not at once. A failed future is only
        // logged, so the timer keeps running after errors.
        timerId = vertx.setPeriodic(interval,
                ignored -> rotationService.rotateIfRequired()
                        .onFailure(error -> log.error(
                                "Vault PKI certificate rotation check failed",
                                error
                        )));
        log.info("Vault PKI rotation scheduler started, interval={}",
                properties.getCheckInterval());
    }


    public synchronized void stop() {
        if (timerId == null) {
            return;
        }
        vertx.cancelTimer(timerId);
        timerId = null;
        log.info("Vault PKI rotation scheduler stopped");
    }
}
