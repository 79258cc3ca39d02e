/*
 * Pairs each instance metadata kind with a fixed string key, which getValue returns.
 */
package io.arenadata.adbm.common.model.instance;

public enum InstanceMetadataType {
    /**
     * Keys follow no single naming pattern: HOST_NAME gives "hostName" and GRPC_PORT gives
     * "grpc.port", so the key comes from getValue, never from name().
     */
    HOST_NAME("hostName"),
    TYPE("type"),
    VERSION("version"),
    ADB_VERSION("adb-version"),
    GRPC_PORT("grpc.port"),
    BINARY_BACKUP_PRIVATE_API_HTTP_PORT("binary-backup-private-api.port"),
    LOGICAL_BACKUP_PUBLIC_API_HTTP_PORT("logical-backup-public-api.port"),
    STATUS("status"),
    SERVER_ROLES("server-roles"),
    ADB_STATUS("adb-status"),
    ADB_SEGMENT_ID("segmentId"),
    ADB_CLUSTER_NAME("cluster-name"),
    ADB_CLUSTER_GUID("cluster-guid");

    InstanceMetadataType(String value) {
        this.value = value;
    }

    private final String value;

    public String getValue() {
        return value;
    }
}
