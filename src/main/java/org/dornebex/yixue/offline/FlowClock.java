/*
 * Supplies the current instant from an injectable Clock, which defaults to system UTC, and formats
 * it as Beijing wall-clock time and a long Chinese date.
 */
package org.dornebex.yixue.offline;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Formats the current time in Beijing time. */
final class FlowClock {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private final Clock clock;

    FlowClock() {
        this(Clock.systemUTC());
    }

    FlowClock(Clock clock) {
        this.clock = clock;
    }

    Instant instant() {
        return clock.instant();
    }

    String time() {
        return DateTimeFormatter.ofPattern("HH:mm:ss", Locale.CHINA)
                .format(instant().atZone(ZONE));
    }

    String date() {
        return DateTimeFormatter.ofPattern("yyyy年M月d日  EEEE", Locale.CHINA)
                .format(instant().atZone(ZONE));
    }

    /**
     * Counts whole minutes since the epoch, and floorDiv keeps instants before 1970 in the right
     * minute.
     */
    long minute() {
        return Math.floorDiv(instant().toEpochMilli(), 60_000L);
    }

    /**
     * At 12_345 ms it returns 655, and on an exact second it returns 1_000, never 0.
     */
    static long nextDelay(long epochMillis) {
        return 1_000L - Math.floorMod(epochMillis, 1_000L);
    }
}
