/*
 * Parsing helpers: the lower-cased first label of a dotted name, segment and timeline numbers from
 * stanza strings, the major.minor part of a version, and a read-only set.
 */
package io.arenadata.adbm.common.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {

    public static final Pattern SHORT_DB_VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+)\\.");

    public static String getShortName(String fullName) {
        String shortName =
                (fullName.contains(".") ? fullName.split("\\.")[0] : fullName);
        return shortName.toLowerCase();
    }

    public static int getSegmentIdFromStanza(String stanzaPrefix, String stanza) {
        // With prefix "seg" and stanza "seg12-3", the text between prefix and last dash parses to
        // 12.
        return Integer.parseInt(stanza.substring(stanzaPrefix.length(), stanza.lastIndexOf("-")));
    }

    public static int getTimelineIdFromStanza(String stanza) {
        // For "seg12-3" this parses "3"; with no dash the whole string is parsed.
        return Integer.parseInt(stanza.substring(stanza.lastIndexOf("-") + 1));
    }

    public static String extractShortDbVersion(String version) {
        try {
            Matcher matcher = SHORT_DB_VERSION_PATTERN.matcher(version);
            // find takes the first match, so "6.22.1" yields "6.22", while "6.22" lacks the
            // trailing dot and fails.
            if (matcher.find()) {
                return matcher.group(1);
            }

            throw new IllegalArgumentException("Database version doesn't match the pattern '" + SHORT_DB_VERSION_PATTERN + "'");
        } catch (Exception e) {
            String message = String.format("Failed to extract short database version from the string '%s'. %s", version, e.getMessage());
            throw new RuntimeException(message, e);
        }
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(items)));
    }

    private Utils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
