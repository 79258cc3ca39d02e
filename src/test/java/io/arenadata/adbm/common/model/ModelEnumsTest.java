/*
 * Checks the value lookups of the model enums and the fixed relations between routes, lock types,
 * action origins and action lists.
 */
package io.arenadata.adbm.common.model;

import io.arenadata.adbm.common.model.action.ActionOrigin;
import io.arenadata.adbm.common.model.action.ActionType;
import io.arenadata.adbm.common.model.backup.VerifyBackupStatus;
import io.arenadata.adbm.common.model.backupconfig.CompressType;
import io.arenadata.adbm.common.model.cluster.AdbVersion;
import io.arenadata.adbm.common.model.cluster.ClusterLockType;
import io.arenadata.adbm.common.model.cluster.CompatibilityProduct;
import io.arenadata.adbm.common.model.response.InternalCoreApiCode;
import io.arenadata.adbm.common.model.route.RouteType;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelEnumsTest {

    @Test
    void lookupsByValue() {
        // CompressType matches values case-sensitively: "gz" is found and "GZ" is refused.
        assertEquals(CompressType.GZ, CompressType.fromValue("gz"));
        assertThrows(IllegalArgumentException.class, () -> CompressType.fromValue("GZ"));
        // The match is on the whole value, so the shorter "exec" is refused.
        assertEquals(ClusterLockType.BINARY_BACKUP_RESTORE_POINT_CREATION, ClusterLockType.fromValue("exec_rp"));
        assertThrows(IllegalArgumentException.class, () -> ClusterLockType.fromValue("exec"));
        // AdbVersion is looked up by an int; 5 has no constant and is refused.
        assertEquals(AdbVersion.ADB_VERSION_7, AdbVersion.fromValue(7));
        assertThrows(IllegalArgumentException.class, () -> AdbVersion.fromValue(5));
        assertEquals(CompatibilityProduct.ADPG, CompatibilityProduct.fromValue("adpg"));
        assertThrows(IllegalArgumentException.class, () -> CompatibilityProduct.fromValue("ADPG"));
        // VerifyBackupStatus ignores case and never throws here: an unknown value and null both
        // give OTHER.
        assertEquals(VerifyBackupStatus.VALID, VerifyBackupStatus.fromValue("VaLiD"));
        assertEquals(VerifyBackupStatus.OTHER, VerifyBackupStatus.fromValue("broken"));
        assertEquals(VerifyBackupStatus.OTHER, VerifyBackupStatus.fromValue(null));
        assertEquals(InternalCoreApiCode.API_UNAUTHORIZED, InternalCoreApiCode.fromValue("api_100"));
        assertThrows(IllegalArgumentException.class, () -> InternalCoreApiCode.fromValue("api_01"));
        // RouteType is looked up by its value, which can differ from the constant name. The name
        // "CLEANUP_BACKUP" itself is refused.
        assertEquals(RouteType.CLEANUP_BACKUP, RouteType.fromValue("VERIFY_AND_CLEANUP_BACKUPS"));
        assertEquals(RouteType.DR_CANCEL, RouteType.fromValue("DR_START_CANCEL"));
        assertThrows(IllegalArgumentException.class, () -> RouteType.fromValue("CLEANUP_BACKUP"));
    }

    @Test
    void routesLocksOriginsAndActionLists() {
        // BINARY_BACKUP maps to four lock types, and LOGICAL_BACKUP to exactly one. List.copyOf
        // turns that collection into a list so it can be compared with List.of.
        assertEquals(4, ClusterLockType.ACTION_ORIGIN_CLUSTER_LOCK_TYPE_MAP.get(ActionOrigin.BINARY_BACKUP).size());
        assertEquals(List.of(ClusterLockType.LOGICAL_BACKUP_ACTION_EXECUTION),
                List.copyOf(ClusterLockType.ACTION_ORIGIN_CLUSTER_LOCK_TYPE_MAP.get(ActionOrigin.LOGICAL_BACKUP)));
        // Every route's lock type must be among the lock types of its own action origin.
        for (RouteType route : RouteType.values()) {
            assertTrue(ClusterLockType.ACTION_ORIGIN_CLUSTER_LOCK_TYPE_MAP.get(route.getActionOrigin())
                    .contains(route.getLockType()), route.name());
        }

        // Compared as lists, so the order of the returned types matters as well as their members.
        assertEquals(List.of(ActionType.START_RESTORE, ActionType.RETRY_RESTORE),
                ActionType.getExceptionTypesForTerminating());
        assertEquals(List.of(ActionType.START_BACKUP, ActionType.START_PHYSICAL_BACKUP, ActionType.RESUME_BACKUP,
                ActionType.RESUME_PHYSICAL_BACKUP), ActionType.getBackupTypesForTerminating());
        // The HashSet counts distinct types, so a repeated entry in getRootActions would not
        // change the count of 13.
        assertEquals(13, new HashSet<>(ActionType.getRootActions()).size());
        // Exactly five constants must be declared after CREATE_LOGICAL_RESTORE_FINISH.
        assertEquals(ActionType.values().length - 6, ActionType.CREATE_LOGICAL_RESTORE_FINISH.ordinal());
    }
}
