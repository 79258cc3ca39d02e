/*
 * Lists the compression types, each with its text value, an allowed level range and a default
 * level; fromValue turns a text value back into its constant.
 */
package io.arenadata.adbm.common.model.backupconfig;

import io.arenadata.adbm.common.utils.EnumWithValue;

public enum CompressType implements EnumWithValue {
    NONE("none", 0, 0, 0),
    /**
     * For every constant, minLevel <= defaultLevel <= maxLevel. For example, LZ4 allows levels 1
     * to 12 and defaults to 2, while NONE uses 0 for all three.
     */
    BZ2("bz2", 1, 9, 9),
    GZ("gz", 1, 9, 6),
    LZ4("lz4", 1, 12, 2),
    ZST("zst", 1, 22, 3);

    /**
     * Does a linear, case-sensitive match on value: "gz" returns GZ, but "GZ" or null matches
     * nothing and throws IllegalArgumentException.
     */
    public static CompressType fromValue(String value) {
        for (CompressType compressType : CompressType.values()) {
            if (compressType.getValue().equals(value)) {
                return compressType;
            }
        }
        throw new IllegalArgumentException("Cannot find corresponding compress type for value: " + value);
    }

    private final String value;
    private final int minLevel;
    private final int maxLevel;
    private final int defaultLevel;

    @Override
    public String getValue() {
        return value;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getDefaultLevel() {
        return defaultLevel;
    }

    CompressType(String value, int minLevel, int maxLevel, int defaultLevel) {
        this.value = value;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.defaultLevel = defaultLevel;
    }
}
