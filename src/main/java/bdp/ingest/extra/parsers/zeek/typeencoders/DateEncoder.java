/*
 * Decodes Zeek timestamp text into an Instant, choosing a parse path by whether the text holds an
 * exponent or a decimal point; encoding is not supported.
 */
package bdp.ingest.extra.parsers.zeek.typeencoders;

import bdp.ingest.extra.core.zeek.ZeekUtils;

import java.time.Instant;
import java.util.Objects;

import org.calrissian.mango.types.TypeEncoder;

public class DateEncoder
        implements TypeEncoder<Instant, String> {

    public String getAlias() {
        return "date";
    }

    public Class<Instant> resolves() {
        return Instant.class;
    }

    @Override
    public String encode(Instant value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Instant decode(String value) {
        Objects.requireNonNull(value, "Null values are not allowed");

        // Scientific notation: keep whole seconds only
        if (value.contains("e")) {
            Double time = Double.parseDouble(value);
            return Instant.ofEpochSecond(time.longValue());
        } else if (value.contains(".")) {
            return ZeekUtils.parseTimestamp(value);
        } else {
            // Plain integer text without a dot, such as "1500000000", is rejected here.
            throw new IllegalStateException("Timestamp not in the expected " +
                                                    "format S+.s+");
        }
    }
}
