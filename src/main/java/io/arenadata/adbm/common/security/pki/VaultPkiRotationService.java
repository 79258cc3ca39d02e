/*
 * Checks on each call whether the TLS state needs a new leaf certificate or a changed CRL. If
 * either is needed, it builds the replacement off the event loop, installs it and restarts the
 * gRPC server. A successful switch invalidates gRPC channels and revokes the replaced certificate.
 * A failed switch reinstalls the previous state, restarts again and revokes the unused new
 * certificate. An atomic flag keeps checks from overlapping.
 */
package io.arenadata.adbm.common.security.pki;

import io.arenadata.adbm.common.grpc.GrpcChannelInvalidator;
import io.arenadata.adbm.common.grpc.ManagedVertxGrpcServer;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.security.cert.X509CRL;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class VaultPkiRotationService {

    private static final Logger log = LoggerFactory.getLogger(VaultPkiRotationService.class);

    private final Vertx vertx;

    private final VaultPkiCertificateIssuer issuer;

    private final VaultCrlLoader crlLoader;

    private final SslStateFactory tlsStateFactory;

    private final SslStateHolder stateHolder;

    private final ManagedVertxGrpcServer grpcServer;

    private final GrpcChannelInvalidator grpcChannelsInvalidator;

    /**
     * Set by the check that wins the compareAndSet and cleared when its chain ends, including on
     * failure; overlapping callers get an immediate success.
     */
    private final AtomicBoolean updateInProgress = new AtomicBoolean();

    /**
     * Reloads the CRL on every check and rotates the leaf certificate when it is
     * due, then installs the new TLS state and restarts the gRPC server.
     *
     * A check started while another one is still running is skipped.
     */
    public Future<Void> rotateIfRequired() {
        if (!updateInProgress.compareAndSet(false, true)) {
            log.debug("PKI TLS state update is already in progress");
            return Future.succeededFuture();
        }

        final SslState currentState;

        try {
            // A failure here happens before the chain exists, so eventually never runs and the
            // flag has to be cleared by hand.
            currentState = stateHolder.getRequired();
        } catch (Exception error) {
            updateInProgress.set(false);
            return Future.failedFuture(error);
        }

        return prepareUpdate(currentState)
                .compose(update -> {
                    if (update.isEmpty()) {
                        return Future.succeededFuture();
                    }

                    return switchToNewState(
                            currentState,
                            update.get()
                    );
                })
                .eventually(() -> {
                    // Runs on success and failure alike, so one failed check never blocks later
                    // ones, and the chain's own outcome is passed through.
                    updateInProgress.set(false);
                    return Future.succeededFuture();
                });
    }

    private Future<Optional<PkiUpdate>> prepareUpdate(SslState currentState) {
        // The CRL load and any certificate issue run on a worker thread; the CRL is fetched on
        // every check, even when the certificate is not due.
        return vertx.executeBlocking(() -> {
            X509CRL newCrl = crlLoader.load();
            boolean certificateRotationRequired =
                    currentState.certificate().shouldRotate(Instant.now());

            // X509CRL equality compares encoded forms, so a republished but byte-identical CRL
            // counts as unchanged.
            boolean crlChanged = !Objects.equals(
                    currentState.crl(),
                    newCrl
            );

            if (!certificateRotationRequired && !crlChanged) {
                log.debug(
                        "PKI TLS state update is not required: certificateExpiresAt={}, crlNextUpdate={}",
                        currentState.certificate().notAfter(),
                        newCrl.getNextUpdate()
                );

                return Optional.empty();
            }

            // For a CRL-only change the current certificate is kept and simply paired with the new
            // CRL.
            ManagedCertificate certificate = currentState.certificate();
            boolean certificateIssued = false;

            try {
                if (certificateRotationRequired) {
                    certificate = issuer.issue();
                    certificateIssued = true;
                }

                SslState newState = tlsStateFactory.create(
                        certificate,
                        newCrl
                );

                return Optional.of(
                        new PkiUpdate(
                                newState,
                                certificateRotationRequired,
                                crlChanged
                        )
                );
            } catch (Exception error) {
                // Only a certificate issued in this attempt is revoked; the certificate still in
                // use is never touched here.
                if (certificateIssued) {
                    revokeOnBuildFailure(certificate, error);
                }

                // Rethrowing fails the returned future, so rotateIfRequired skips the switch and
                // still clears the flag.
                throw error;
            }
        });
    }

    private Future<Void> switchToNewState(SslState previousState, PkiUpdate update) {
        SslState newState = update.state();

        // The new state goes into the holder before the restart, while the previous state is kept
        // so rollback can reinstall it.
        stateHolder.install(newState);

        // Any failure from the restart, channel invalidation or logging lands in rollback, which
        // yields a failed future carrying that error.
        return grpcServer.restart()
                .compose(ignored -> {
                    grpcChannelsInvalidator.invalidateAll();

                    logSuccessfulUpdate(previousState, update);

                    // Revoking the old certificate waits until the switch succeeded; revokeSafely
                    // never fails, so a revoke error cannot trigger a rollback.
                    if (update.certificateRotated()) {
                        return revokePreviousCertificate(previousState);
                    }

                    return Future.succeededFuture();
                })
                .recover(error -> rollback(
                        previousState,
                        update,
                        error
                ));
    }

    private Future<Void> rollback(SslState previousState,
                                  PkiUpdate failedUpdate,
                                  Throwable originalError) {

        log.error(
                "Could not switch to new PKI TLS state, restoring previous TLS state",
                originalError
        );

        // Reinstalling the old state and restarting again tries to return the server to the
        // certificate and CRL it had before this check.
        stateHolder.install(previousState);

        return grpcServer.restart()
                .compose(ignored -> {
                    grpcChannelsInvalidator.invalidateAll();

                    // The new certificate was issued but never served, so it is revoked; a
                    // CRL-only update has nothing to revoke.
                    if (failedUpdate.certificateRotated()) {
                        return revokeUnusedNewCertificate(failedUpdate.state());
                    }
                    return Future.succeededFuture();
                })
                .recover(rollbackError -> {
                    // Throwable.addSuppressed rejects adding an exception to itself, hence the
                    // identity check.
                    if (rollbackError != originalError) {
                        originalError.addSuppressed(rollbackError);
                    }

                    log.error(
                            "CRITICAL: could not restore previous TLS state",
                            originalError
                    );

                    // Whether rollback succeeds or fails, the caller sees the original error; a
                    // successful rollback reaches the final compose, which turns it into that same
                    // failure.
                    return Future.failedFuture(originalError);
                })
                .compose(ignored -> Future.failedFuture(originalError));
    }

    private Future<Void> revokePreviousCertificate(SslState previousState) {
        return revokeSafely(
                previousState.certificate(),
                "previous"
        );
    }

    private Future<Void> revokeUnusedNewCertificate(SslState failedNewState) {
        return revokeSafely(
                failedNewState.certificate(),
                "unused new"
        );
    }

    private void revokeOnBuildFailure(ManagedCertificate certificate,
                                      Throwable originalError) {
        try {
            // Revoke errors are attached to the build error as suppressed, so the original cause
            // is what gets rethrown.
            issuer.revoke(certificate);
        } catch (Exception revokeError) {
            originalError.addSuppressed(revokeError);
        }
    }

    private Future<Void> revokeSafely(ManagedCertificate certificate,
                                      String certificateType) {
        // Runs the revoke on a worker thread; the explicit null cast gives the callable its Void
        // result type.
        return vertx.executeBlocking(() -> {
            issuer.revoke(certificate);

            return (Void) null;
        }).onSuccess(ignored -> {
            log.info(
                    "Revoked {} Vault PKI certificate: serial={}",
                    certificateType,
                    certificate.serialNumber()
            );
        }).recover(error -> {
            log.warn(
                    "Could not revoke {} Vault PKI certificate: serial={}",
                    certificateType,
                    certificate.serialNumber(),
                    error
            );

            // Failures are only logged and turned into success, so callers' chains continue
            // whatever the revoke outcome.
            return Future.succeededFuture();
        });
    }

    private void logSuccessfulUpdate(SslState previousState, PkiUpdate update) {
        SslState newState = update.state();
        // Every update has at least one flag set, so the last branch covers a CRL-only change:
        // flags false and true log the CRL line with no serials.
        if (update.certificateRotated() && update.crlChanged()) {
            log.info(
                    "PKI certificate and CRL successfully updated: oldSerial={}, newSerial={}, newExpiresAt={}, crlThisUpdate={}, crlNextUpdate={}",
                    previousState.certificate().serialNumber(),
                    newState.certificate().serialNumber(),
                    newState.certificate().notAfter(),
                    newState.crl().getThisUpdate(),
                    newState.crl().getNextUpdate()
            );
            return;
        }

        if (update.certificateRotated()) {
            log.info(
                    "PKI certificate successfully rotated: oldSerial={}, newSerial={}, newExpiresAt={}",
                    previousState.certificate().serialNumber(),
                    newState.certificate().serialNumber(),
                    newState.certificate().notAfter()
            );
            return;
        }

        log.info(
                "Vault PKI CRL successfully updated: issuer={}, oldThisUpdate={}, newThisUpdate={}, newNextUpdate={}",
                newState.crl().getIssuerX500Principal(),
                previousState.crl().getThisUpdate(),
                newState.crl().getThisUpdate(),
                newState.crl().getNextUpdate()
        );
    }

    /**
     * Carries the built state and which parts changed; certificateRotated decides revocation after
     * success or rollback, and both flags pick the log line.
     */
    private record PkiUpdate(SslState state,
                             boolean certificateRotated,
                             boolean crlChanged) {
    }
}
