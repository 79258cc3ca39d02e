/*
 * Resolves an exact, case-sensitive product code, "adb" or "adpg", to its constant.
 */
package io.arenadata.adbm.common.model.cluster;

public enum CompatibilityProduct {
    ADB("adb"),
    ADPG("adpg");

    public static CompatibilityProduct fromValue(String value) {
        for (CompatibilityProduct status : values()) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }

        // Unlike a lenient lookup, "ADB", null or any unknown code throws here rather than
        // returning a default.
        throw new IllegalArgumentException("Cannot find corresponding compatibility product for value: " + value);
    }


    private final String value;


    public String getValue() {
        return this.value;
    }


    CompatibilityProduct(String value) {
        this.value = value;
    }
}
