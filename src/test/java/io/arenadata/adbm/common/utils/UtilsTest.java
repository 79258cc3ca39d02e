/*
 * Checks Utils helpers for host names, stanza names, database versions and sets. It also checks
 * that each ClusterVersionPatterns pattern matches its own version form and that UNKNOWN_VERSION
 * matches none of them.
 */
package io.arenadata.adbm.common.utils;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static io.arenadata.adbm.common.model.cluster.ClusterVersionPatterns.ADB_PATTERN;
import static io.arenadata.adbm.common.model.cluster.ClusterVersionPatterns.AGENT_PATTERN;
import static io.arenadata.adbm.common.model.cluster.ClusterVersionPatterns.INTERNAL_CLUSTER_VERSION_PATTERN;
import static io.arenadata.adbm.common.model.cluster.ClusterVersionPatterns.PGBACKREST_PATTERN;
import static io.arenadata.adbm.common.model.cluster.ClusterVersionPatterns.UNKNOWN_VERSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilsTest {

    @Test
    void hostNamesStanzasVersionsAndSets() {
        // The short name is the part before the first dot, in lower case.
        assertEquals("sdw1", Utils.getShortName("SDW1.example.com"));
        assertEquals("mdw", Utils.getShortName("mdw"));
        // For seg12-3, the prefix seg is removed and the number before the dash, 12, is the
        // segment id; the number after the dash, 3, is the timeline.
        assertEquals(12, Utils.getSegmentIdFromStanza("seg", "seg12-3"));
        assertEquals(3, Utils.getTimelineIdFromStanza("seg12-3"));

        // Only major and minor are kept. A version without a patch part fails with a
        // RuntimeException whose cause is an IllegalArgumentException.
        assertEquals("6.27", Utils.extractShortDbVersion("6.27.1_x1"));
        RuntimeException failure = assertThrows(RuntimeException.class, () -> Utils.extractShortDbVersion("6.27"));
        assertInstanceOf(IllegalArgumentException.class, failure.getCause());
        assertThrows(RuntimeException.class, () -> Utils.extractShortDbVersion(null));

        // Duplicates collapse, and the returned set refuses changes.
        Set<Integer> set = Utils.setOf(1, 2, 2);
        assertEquals(Set.of(1, 2), set);
        assertThrows(UnsupportedOperationException.class, () -> set.add(3));
    }

    @Test
    void versionPatternsMatchTheirOwnFormsOnly() {
        Matcher internal = INTERNAL_CLUSTER_VERSION_PATTERN.matcher("6.25.1_x1");
        assertTrue(internal.matches());
        assertEquals("_x1", internal.group(4));
        // ADB_PATTERN accepts * in place of a number and requires the _x suffix, which the plain
        // 6.25.1 lacks.
        assertTrue(ADB_PATTERN.matcher("6.*.*_x1").matches());
        assertFalse(ADB_PATTERN.matcher("6.25.1").matches());
        assertTrue(PGBACKREST_PATTERN.matcher("2.47").matches());
        assertTrue(AGENT_PATTERN.matcher("1.*.3").matches());
        // find looks for a match anywhere in the text, so this shows that no part of
        // UNKNOWN_VERSION matches any of the four patterns.
        Stream.of(INTERNAL_CLUSTER_VERSION_PATTERN, ADB_PATTERN, PGBACKREST_PATTERN, AGENT_PATTERN)
                .map(pattern -> pattern.matcher(UNKNOWN_VERSION))
                .forEach(matcher -> assertFalse(matcher.find()));
    }
}
