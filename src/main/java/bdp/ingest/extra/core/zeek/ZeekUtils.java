package bdp.ingest.extra.core.zeek;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;

/**
 * Helpers for values as Zeek writes them in its logs.
 */
public final class ZeekUtils {

    private ZeekUtils() {
    }

    /**
     * Parses a Zeek time, epoch seconds with a fraction such as "1300475167.096535", keeping the
     * fraction to the nanosecond (decimal arithmetic, not a double).
     */
    public static Instant parseTimestamp(String value) {
        BigDecimal time = new BigDecimal(value.trim());
        // FLOOR keeps the fraction non-negative for negative times: "-1.5" gives -2 seconds and
        // 500000000 ns.
        BigDecimal seconds = time.setScale(0, RoundingMode.FLOOR);
        // Digits past the ninth are cut off. longValueExact throws when the seconds overflow a
        // long.
        int nanos = time.subtract(seconds).movePointRight(9).intValue();
        return Instant.ofEpochSecond(seconds.longValueExact(), nanos);
    }
}
