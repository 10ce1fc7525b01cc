/*
 * Decodes Zeek count fields from text into a Number, returning a Long when the value fits and a
 * BigInteger for larger or hexadecimal values; encoding is not supported.
 */
package bdp.ingest.extra.parsers.zeek.typeencoders;

import java.math.BigInteger;
import java.util.Objects;
import java.util.regex.Pattern;

import org.calrissian.mango.types.TypeEncoder;

public class CountEncoder
        implements TypeEncoder<Number, String> {
    public static final String COUNT_ALIAS = "count";
    private static final long serialVersionUID = 1L;
    /**
     * Only a lowercase "0x" prefix matches, so "0X1F" falls through to decimal parsing and is
     * rejected.
     */
    private final Pattern hexPattern = Pattern.compile("^0x.*$");

    public String getAlias() {
        return COUNT_ALIAS;
    }

    public Class<Number> resolves() {
        return Number.class;
    }

    @Override
    public String encode(Number value)
            throws RuntimeException {
        throw new UnsupportedOperationException("Count encoding unsupported");
    }

    @Override
    public Number decode(String value) {
        Objects.requireNonNull(value, "Null values are not allowed");

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            // Too large for a long, or given in hex notation
            try {
                // Hex always yields a BigInteger, even for small values: "0x1f" fails
                // Long.parseLong, then "1f" is parsed in base 16 to 31.
                return this.hexPattern.matcher(value)
                        .matches() ? new BigInteger(value.substring(2), 16)
                                   : new BigInteger(value);
            } catch (RuntimeException e2) {
                // Any parse failure, including "0x" with no digits, surfaces as an
                // IllegalArgumentException quoting the input.
                throw new IllegalArgumentException(String.format("Invalid number " +
                                                                         "representation: %s", value));
            }
        }
    }
}
