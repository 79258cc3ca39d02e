/*
 * Maps each route to the action that starts it, the cluster lock it takes and the origin of that
 * action. Each constant fixes its three values at declaration, and the getters only return them.
 * fromValue turns an action name back into a route by scanning the constants.
 * ROUTES_ON_STOPPED_CLUSTER marks a subset of routes, which callers can test with contains.
 */
package io.arenadata.adbm.common.model.route;

import io.arenadata.adbm.common.model.action.ActionOrigin;
import io.arenadata.adbm.common.model.action.ActionType;
import io.arenadata.adbm.common.model.cluster.ClusterLockType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum RouteType {
    /**
     * Binary-backup routes pair BINARY_BACKUP origin with either the execution lock or, for
     * stop-style routes, the termination lock.
     */
    START_BACKUP(ActionType.START_BACKUP, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    RESUME_BACKUP(ActionType.RESUME_BACKUP, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    APPLY_BACKUP_CONFIG(ActionType.APPLY_BACKUP_CONFIG, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    CREATE_RESTORE_POINT(ActionType.CREATE_RESTORE_POINT, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    VERIFY_RESTORE_POINT(ActionType.VERIFY_RESTORE_POINT, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    START_RESTORE(ActionType.START_RESTORE, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    TABLE_RESTORE(ActionType.TABLE_RESTORE, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    /**
     * The route name differs from its action here, so fromValue needs
     * "VERIFY_AND_CLEANUP_BACKUPS", not "CLEANUP_BACKUP".
     */
    CLEANUP_BACKUP(ActionType.VERIFY_AND_CLEANUP_BACKUPS, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    /**
     * TERMINATE_BINARY_BACKUP_ACTION and DR_TERMINATE, DR_CANCEL and DR_RESUME are the routes that
     * take the termination lock rather than the execution lock.
     */
    TERMINATE_BINARY_BACKUP_ACTION(ActionType.TERMINATE_COMMAND, ClusterLockType.BINARY_BACKUP_ACTION_TERMINATION, ActionOrigin.BINARY_BACKUP),
    VERIFY_BACKUPS(ActionType.VERIFY_BACKUPS, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    JOB_START(ActionType.JOB_START, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    DR_STREAMING(ActionType.DR_STREAMING_START,  ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    DR_COPY(ActionType.DR_STREAM_COPY_START,  ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    DR_VERIFY(ActionType.DR_START_STREAM_VERIFY,  ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),
    DR_TERMINATE(ActionType.DR_START_TERMINATE,  ClusterLockType.BINARY_BACKUP_ACTION_TERMINATION, ActionOrigin.BINARY_BACKUP),
    DR_CANCEL(ActionType.DR_START_CANCEL,  ClusterLockType.BINARY_BACKUP_ACTION_TERMINATION, ActionOrigin.BINARY_BACKUP),
    DR_RESUME(ActionType.DR_START_RESUME,  ClusterLockType.BINARY_BACKUP_ACTION_TERMINATION, ActionOrigin.BINARY_BACKUP),
    STANDBY_RECOVER(ActionType.RECOVER_STANDBY,  ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION, ActionOrigin.BINARY_BACKUP),

    /**
     * Logical-backup routes all use the logical execution lock and LOGICAL_BACKUP origin, separate
     * from the binary lock.
     */
    CREATE_LOGICAL_BACKUP_CONFIG(ActionType.CREATE_LOGICAL_BACKUP_CONFIG,
            ClusterLockType.LOGICAL_BACKUP_ACTION_EXECUTION, ActionOrigin.LOGICAL_BACKUP),
    DELETE_LOGICAL_BACKUP_CONFIG(ActionType.DELETE_LOGICAL_BACKUP_CONFIG,
            ClusterLockType.LOGICAL_BACKUP_ACTION_EXECUTION, ActionOrigin.LOGICAL_BACKUP),
    CREATE_LOGICAL_BACKUP_REPO_CONFIG(ActionType.CREATE_LOGICAL_BACKUP_REPO_CONFIG,
            ClusterLockType.LOGICAL_BACKUP_ACTION_EXECUTION, ActionOrigin.LOGICAL_BACKUP),
    DELETE_LOGICAL_BACKUP_REPO_CONFIG(ActionType.DELETE_LOGICAL_BACKUP_REPO_CONFIG,
            ClusterLockType.LOGICAL_BACKUP_ACTION_EXECUTION, ActionOrigin.LOGICAL_BACKUP),
    CREATE_LOGICAL_BACKUP(ActionType.CREATE_LOGICAL_BACKUP,
            ClusterLockType.LOGICAL_BACKUP_ACTION_EXECUTION, ActionOrigin.LOGICAL_BACKUP),
    DELETE_LOGICAL_BACKUP(ActionType.DELETE_LOGICAL_BACKUP,
            ClusterLockType.LOGICAL_BACKUP_ACTION_EXECUTION, ActionOrigin.LOGICAL_BACKUP),
    CREATE_LOGICAL_RESTORE(ActionType.CREATE_LOGICAL_RESTORE,
            ClusterLockType.LOGICAL_BACKUP_ACTION_EXECUTION, ActionOrigin.LOGICAL_BACKUP),

    /**
     * ADPG routes reuse the binary execution lock and BINARY_BACKUP origin.
     */
    ADPG_APPLY_BACKUP_CONFIG(ActionType.ADPG_APPLY_BACKUP_CONFIG, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION,
            ActionOrigin.BINARY_BACKUP),
    ADPG_START_BACKUP(ActionType.ADPG_START_BACKUP, ClusterLockType.BINARY_BACKUP_ACTION_EXECUTION,
            ActionOrigin.BINARY_BACKUP)
    ;

    /**
     * Holds START_RESTORE and no other route; the HashSet is modifiable, so adding to it changes
     * the result for every caller.
     */
    public static final Set<RouteType> ROUTES_ON_STOPPED_CLUSTER = new HashSet<>(Arrays.asList(START_RESTORE));

    private final ActionType startAction;
    private final ClusterLockType lockType;
    private final ActionOrigin actionOrigin;

    RouteType(ActionType startAction, ClusterLockType lockType, ActionOrigin actionOrigin) {
        this.startAction = startAction;
        this.lockType = lockType;
        this.actionOrigin = actionOrigin;
    }

    /**
     * Matches on the start action's name, not the route's own name. For example,
     * "DR_STREAMING_START" returns DR_STREAMING, while "DR_STREAMING" throws.
     */
    public static RouteType fromValue(String input) {
        // Scans in declaration order and returns the first match, so if two routes ever shared a
        // start action, the later one could not be reached.
        for (RouteType value : RouteType.values()) {
            // A null input never equals a name, so it ends in the exception below rather than a
            // NullPointerException.
            if (value.getStartAction().name().equals(input)) {
                return value;
            }
        }
        // Thrown for any input that matches no start action's name, including null and an empty
        // string.
        throw new IllegalArgumentException("Cannot find corresponding route type for value: " + input);
    }

    public ActionType getStartAction() {
        return startAction;
    }
    public ClusterLockType getLockType() { return lockType; }

    public ActionOrigin getActionOrigin() {
        return actionOrigin;
    }
}
