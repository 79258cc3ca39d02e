/*
 * Converts between epoch milliseconds, LocalDateTime, ZonedDateTime and java.sql.Timestamp,
 * reading local date-times at the shared ZONE_OFFSET, with null input giving null rather than an
 * exception. The @Named qualifiers let MapStruct mappers pick either toEpochMilli overload by
 * name.
 */
package io.arenadata.adbm.common.utils;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;

import org.mapstruct.Named;

import static io.arenadata.adbm.common.utils.CommonConfiguration.SYSTEM_CLOCK;
import static io.arenadata.adbm.common.utils.CommonConfiguration.ZONE_OFFSET;

public final class DateTimeUtils {

    @Named("timestampToLong")
    public static Long toEpochMilli(Timestamp timestamp) {
        // Takes the timestamp's wall-clock fields in the JVM default zone and reinterprets them at
        // ZONE_OFFSET, inverting toTimestamp.
        return timestamp == null ? null : toEpochMilli(timestamp.toLocalDateTime());
    }

    @Named("localDateTimeToLong")
    public static Long toEpochMilli(LocalDateTime localDateTime) {
        return localDateTime == null ? null :
                localDateTime.atOffset(ZONE_OFFSET).toInstant().toEpochMilli();
    }

    public static Long nowEpochMilli() {
        return SYSTEM_CLOCK.instant().toEpochMilli();
    }

    public static Instant nowEpochInstant() {
        return SYSTEM_CLOCK.instant();
    }

    public static LocalDateTime localDateTimeNow() {
        return LocalDateTime.now(ZONE_OFFSET);
    }

    public static LocalDateTime toLocalDateTime(Long epochMilli) {
        return epochMilli == null ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMilli), ZONE_OFFSET);
    }

    public static ZonedDateTime toZonedDateTime(Long epochMilli) {
        return epochMilli == null? null : ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMilli), ZONE_OFFSET);
    }

    public static Timestamp toTimestamp(Long epochMilli) {
        // Timestamp.valueOf reads the date-time in the JVM default zone, so the stored instant
        // equals epochMilli only when that zone's offset matches ZONE_OFFSET.
        return epochMilli == null ? null : Timestamp.valueOf(
                LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMilli), ZONE_OFFSET));
    }

    private DateTimeUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
