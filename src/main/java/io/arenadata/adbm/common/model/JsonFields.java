/*
 * Defines four public static string constants, each value a lowercase snake_case key name.
 */
package io.arenadata.adbm.common.model;

public class JsonFields {
    public static final String ARCHIVE_COMMAND_CHANGED = "archive_command_changed";
    public static final String WAL_SEGMENT_ARCHIVED = "wal_segment_archived";
    public static final String ROLE = "role";
    public static final String TIMESTAMP = "timestamp";
}
