/*
 * Checks that DateTimeUtils converts epoch milliseconds to LocalDateTime, ZonedDateTime and
 * Timestamp at CommonConfiguration.ZONE_OFFSET, and back, without losing the milliseconds. It also
 * checks that each of the five calls returns null when given null.
 */
package io.arenadata.adbm.common.utils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DateTimeUtilsTest {

    @Test
    void convertsAtZoneOffsetAndRoundTrips() {
        long millis = 1_700_000_000_123L;

        LocalDateTime local = DateTimeUtils.toLocalDateTime(millis);
        // Epoch second 1,700,000,000 is 2023-11-14 22:13:20 UTC, and the 123 ms become 123,000,000
        // ns. This expected value therefore holds only while ZONE_OFFSET is a zero offset.
        assertEquals(LocalDateTime.of(2023, 11, 14, 22, 13, 20, 123_000_000), local);
        assertEquals(millis, DateTimeUtils.toEpochMilli(local));

        ZonedDateTime zoned = DateTimeUtils.toZonedDateTime(millis);
        assertEquals(CommonConfiguration.ZONE_OFFSET, zoned.getOffset());
        assertEquals(local, zoned.toLocalDateTime());

        Timestamp timestamp = DateTimeUtils.toTimestamp(millis);
        assertEquals(local, timestamp.toLocalDateTime());
        assertEquals(millis, DateTimeUtils.toEpochMilli(timestamp));

        assertNull(DateTimeUtils.toLocalDateTime(null));
        assertNull(DateTimeUtils.toZonedDateTime(null));
        assertNull(DateTimeUtils.toTimestamp(null));
        // The casts choose between the two toEpochMilli overloads, which a bare null could not do.
        assertNull(DateTimeUtils.toEpochMilli((Timestamp) null));
        assertNull(DateTimeUtils.toEpochMilli((LocalDateTime) null));
    }
}
