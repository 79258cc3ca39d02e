/*
 * Defines cluster lock kinds, each tied to a short string code, plus a fixed mapping from action
 * origin to the lock kinds that origin uses; fromValue turns a stored code back into its constant.
 */
package io.arenadata.adbm.common.model.cluster;

import io.arenadata.adbm.common.model.action.ActionOrigin;

import java.util.Map;
import java.util.Set;

public enum ClusterLockType {
    BINARY_BACKUP_ACTION_EXECUTION("exec_binary"),
    BINARY_BACKUP_ACTION_TERMINATION("term_binary"), //lock for termination action
    BINARY_BACKUP_RESTORE_POINT_CREATION("exec_rp"),
    LOGICAL_BACKUP_ACTION_EXECUTION("exec_logical"),
    EXPORT_ACTION_EXECUTION("exec_export");

    /**
     * Immutable map: binary backups use four lock kinds, including export, and logical backups
     * only one; get returns null for any other origin.
     */
    public static final Map<ActionOrigin, Set<ClusterLockType>> ACTION_ORIGIN_CLUSTER_LOCK_TYPE_MAP = Map.of(
            ActionOrigin.BINARY_BACKUP, Set.of(BINARY_BACKUP_ACTION_EXECUTION, BINARY_BACKUP_ACTION_TERMINATION, BINARY_BACKUP_RESTORE_POINT_CREATION, EXPORT_ACTION_EXECUTION),
            ActionOrigin.LOGICAL_BACKUP, Set.of(LOGICAL_BACKUP_ACTION_EXECUTION)
    );

    /**
     * Scans all constants with an exact, case-sensitive match, so "exec_rp" gives
     * BINARY_BACKUP_RESTORE_POINT_CREATION; an unknown code or null throws
     * IllegalArgumentException.
     */
    public static ClusterLockType fromValue(String value) {
        for (ClusterLockType type : ClusterLockType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Cannot find corresponding cluster lock type for value: " + value);
    }

    private final String value;

    public String getValue() {
        return value;
    }

    ClusterLockType(String clusterLockType) {
        this.value = clusterLockType;
    }
}
