package io.arenadata.adbm.common.utils;

import java.time.Clock;
import java.time.ZoneOffset;

/**
 * The zone offset and clock shared by the date and time conversions.
 */
public final class CommonConfiguration {

    public static final ZoneOffset ZONE_OFFSET = ZoneOffset.UTC;

    public static final Clock SYSTEM_CLOCK = Clock.system(ZONE_OFFSET);

    private CommonConfiguration() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
