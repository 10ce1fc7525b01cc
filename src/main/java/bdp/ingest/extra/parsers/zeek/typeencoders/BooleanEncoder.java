/*
 * Converts between Java booleans and the text of Zeek log fields, reading the single-letter T/F
 * form as well as true/false words; encoding always writes the full word.
 */
package bdp.ingest.extra.parsers.zeek.typeencoders;

import java.util.Locale;
import java.util.Objects;

import org.calrissian.mango.types.encoders.AbstractBooleanEncoder;
import org.calrissian.mango.types.exception.TypeEncodingException;

public class BooleanEncoder
        extends AbstractBooleanEncoder<String> {
    private static final long serialVersionUID = 1L;

    @Override
    public String encode(Boolean value)
            throws TypeEncodingException {
        Objects.requireNonNull(value, "Null values are not allowed");

        return value.toString();
    }

    @Override
    public Boolean decode(String value) {
        Objects.requireNonNull(value, "Null values are not allowed");

        // Zeek logs booleans as "T" / "F"
        String lowercase = value.trim().toLowerCase(Locale.getDefault());
        if (lowercase.equals("t")) {
            lowercase = Boolean.TRUE.toString();
        } else if (lowercase.equals("f")) {
            lowercase = Boolean.FALSE.toString();
        }
        // parseBoolean is true only for "true" in any case, so " T " decodes to true, while any
        // other text, such as "yes" or "1", decodes to false instead of failing.
        return Boolean.parseBoolean(lowercase);
    }
}
