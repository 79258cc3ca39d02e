/*
 * Pairs each internal API result code with its short string value, such as "api_00" for success,
 * and resolves a string back to its constant. fromValue checks the constants in declaration order
 * and throws IllegalArgumentException when nothing matches, including for null.
 */
package io.arenadata.adbm.common.model.response;

public enum InternalCoreApiCode implements InternalCode {

    API_SUCCESS("api_00"),
    API_CLUSTER_NOT_FOUND("api_02"),
    API_INCORRECT_DATA("api_03"),
    API_LOGICAL_BACKUP_CONFIG_NOT_FOUND("api_04"),
    API_LOGICAL_BACKUP_NOT_FOUND("api_05"),
    API_LOGICAL_BACKUP_REPO_CONFIG_NOT_FOUND("api_06"),
    API_ACTION_NOT_FOUND("api_07"),
    API_CLUSTER_ISSUE("api_13"),
    CORE_ERROR("core_99"),
    API_UNAUTHORIZED("api_100");

    /**
     * Values should be unique across constants, since fromValue returns the first match.
     */
    private final String value;

    public static InternalCoreApiCode fromValue(String value) {
        for (InternalCoreApiCode code : values()) {
            if (code.getValue().equals(value)) {
                return code;
            }
        }
        throw new IllegalArgumentException("Couldn't find corresponding internal core api code for value: " + value);
    }

    @Override
    public String getValue() {
        return this.value;
    }

    InternalCoreApiCode(String value) {
        this.value = value;
    }
}
