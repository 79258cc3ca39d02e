/*
 * Maps a verification status string to VALID or OTHER, comparing case-insensitively.
 */
package io.arenadata.adbm.common.model.backup;

public enum VerifyBackupStatus {
    VALID("valid"),
    OTHER("other");

    public static VerifyBackupStatus fromValue(String value) {
        for (VerifyBackupStatus status: values()) {
            if (status.getValue().equalsIgnoreCase(value)) {
                return status;
            }
        }

        // Reached for null as well, since equalsIgnoreCase(null) is false; so "Valid" gives VALID
        // and "corrupt" gives OTHER.
        return VerifyBackupStatus.OTHER;
    }


    private final String value;


    public String getValue() {
        return value;
    }


    VerifyBackupStatus(String value) {
        this.value = value;
    }
}
