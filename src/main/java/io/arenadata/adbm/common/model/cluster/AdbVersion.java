/*
 * Maps a numeric major version to its constant; only 6 and 7 are known.
 */
package io.arenadata.adbm.common.model.cluster;

public enum AdbVersion {
    ADB_VERSION_6(6),
    ADB_VERSION_7(7);

    public static AdbVersion fromValue(int value) {
        for (AdbVersion version : values()) {
            if (version.getValue() == value) {
                return version;
            }
        }

        // No fallback: any other number, such as 5 or 8, throws, so callers must handle it.
        throw new IllegalArgumentException("Unknown ADB version: " + value);
    }


    private final int value;


    public int getValue() {
        return value;
    }


    AdbVersion(int value) {
        this.value = value;
    }
}
