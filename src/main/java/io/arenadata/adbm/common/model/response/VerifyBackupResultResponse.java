package io.arenadata.adbm.common.model.response;

import java.util.Collection;

/**
 * Pairs a host name with the collection of backup verification results for that host.
 */
public record VerifyBackupResultResponse(String hostName, Collection<VerifyBackupResult> verifyBackupResults){
}
