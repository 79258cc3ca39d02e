/*
 * Static holder of compiled version regexes plus a sentinel for unknown versions; instantiation,
 * even reflective, throws.
 */
package io.arenadata.adbm.common.model.cluster;

import java.util.regex.Pattern;

public final class ClusterVersionPatterns {

    /**
     * Its minus signs keep it from matching any pattern below.
     */
    public static final String UNKNOWN_VERSION = "-1.-1.-1";

    private ClusterVersionPatterns() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * For "6.27.1_abc" the groups are 6, 27, 1 and "_abc"; the suffix is optional and cannot hold
     * a plus sign.
     */
    public static final Pattern INTERNAL_CLUSTER_VERSION_PATTERN = Pattern.compile
            ("([0-9]+)\\.([0-9]+)\\.([0-9]+)(_[^+]+)?", Pattern.CASE_INSENSITIVE);

    /*
    ADB cluster version pattern with possibility to use wildcard instead of numbers
     */
    public static final Pattern ADB_PATTERN = Pattern.compile
            ("([0-9]+|\\*)\\.([0-9]+|\\*)\\.([0-9]+|\\*)_([^+]+)", Pattern.CASE_INSENSITIVE);

    public static final Pattern PGBACKREST_PATTERN = Pattern.compile
            ("([0-9]+|\\*)\\.([0-9]+|\\*)", Pattern.CASE_INSENSITIVE);

    public static final Pattern AGENT_PATTERN = Pattern.compile
            ("([0-9]+|\\*)\\.([0-9]+|\\*)\\.([0-9]+|\\*)", Pattern.CASE_INSENSITIVE);
}
