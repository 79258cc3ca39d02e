package io.arenadata.adbm.common.model.action;

/**
 * The kind of backup an action belongs to.
 */
public enum ActionOrigin {
    BINARY_BACKUP,
    LOGICAL_BACKUP
}
