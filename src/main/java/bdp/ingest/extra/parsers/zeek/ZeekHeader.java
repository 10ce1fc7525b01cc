package bdp.ingest.extra.parsers.zeek;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringEscapeUtils;

/**

 The below information is used to describe this class.

 #path <name of log file>
 #separator <Separator between values>
 #set_separator <Separator between set values>
 #empty_field <Value of an empty field>
 #unset_field <Value for a field unset>
 #open <Date and time log opened (e.g., 2012-06-02-17-11-50)(unused)>
 #close <Date and time log closed (e.g., 2012-06-02-17-11-50)(unused)>
 #fields <Names of the fields>
 #types <Types of the fields>

 */
class ZeekHeader {

    private static final String SET_SEPARATOR = "set_separator";
    private static final String EMPTY_FIELD = "empty_field";
    private static final String UNSET_FIELD = "unset_field";
    private static final String TYPE = "path";
    private static final String OPEN_TIME = "open";
    private static final String CLOSE_TIME = "close";
    private static final String FIELDS = "fields";
    private static final String TYPES = "types";

    //Record separator for the csv format
    private static final String CRLF = "\r\n";

    /**
     * Replaced in the constructor by the decoded one-character delimiter, which split calls quote
     * so that it is matched literally.
     */
    private String separator = "\\x09";
    private String setSeparator = ",";
    private String emptyField = "(empty)";
    private String unsetMarker = "-";
    private String logType = "N/A";
    private Joiner joiner = Joiner.on('\t');

    private CSVParser parser;
    private PeekingIterator<CSVRecord> lines;

    private List<String> fields = new ArrayList<String>();
    private List<String> types = new ArrayList<String>();


    /**
     * The delimiter arrives as the text after "#separator", e.g. " \x09": it is trimmed,
     * unescaped, which drops the backslash, and the part after the 'x' is read as hex, so "\x09"
     * gives code 9, a tab, and "\x7c" a pipe. Any other form makes parseInt throw.
     */
    ZeekHeader(Reader reader, String delimiter) throws IOException {

        delimiter = delimiter.trim();
        delimiter = StringEscapeUtils.unescapeJava(delimiter);
        int code = Integer.parseInt(delimiter.substring(1), 16);
        char del = Character.toChars(code)[0];
        this.setDelimiter(String.valueOf(del));
        joiner = Joiner.on(del);
        // The CSV parser splits on the same single character, so each record holds the fields of
        // one line; empty lines are skipped.
        parser = new CSVParser(reader, CSVFormat.newFormat(del).withIgnoreEmptyLines().withRecordSeparator(CRLF));
        lines = Iterators.peekingIterator(this.getParser().iterator());
    }

    /**
     * Applies one header directive by name, without the leading '#'. #separator itself is not
     * handled here; it is consumed before this object exists.
     */
    void set(String header, String value) throws IOException {

        /**
         The below information is used to describe this class.

         #path <name of log file>
         #separator <Separator between values>
         #set_separator <Separator between set values>
         #empty_field <Value of an empty field>
         #unset_field <Value for a field unset>
         #open <Date and time log opened (e.g., 2012-06-02-17-11-50)(unused)>
         #close <Date and time log closed (e.g., 2012-06-02-17-11-50)(unused)>
         #fields <Names of the fields>
         #types <Types of the fields>
         */

        switch(header) {

            case SET_SEPARATOR:
                // A set separator must be exactly one character, since the parser reads only its
                // first char.
                Preconditions.checkArgument(value.length() == 1, "bad #set_separator directive.");

                setSetSeparator(value);
                break;

            case EMPTY_FIELD:
                setEmptyField(value);
                break;

            case UNSET_FIELD:
                setUnsetMarker(value);
                break;

            case TYPE:
                setLogType(value);
                break;

            // Open and close times are accepted and ignored.
            case OPEN_TIME:
            case CLOSE_TIME:
                break;

            case FIELDS:
                // Fields and types are split with the data delimiter, so their counts must match
                // the columns of each data line.
                setFields(Arrays.asList(value.split(Pattern.quote(getDelimiter()))));
                break;

            case TYPES:
                setTypes(Arrays.asList(value.split(Pattern.quote(getDelimiter()))));
                break;

            // Any unknown directive stops parsing rather than being skipped.
            default:
                throw new IllegalStateException("Invalid directive " + header + " found w/ value" + value);
        }
    }

    Joiner getJoiner() {
        return joiner;
    }

    List<String> getFields() {
        return fields;
    }

    void setFields(List<String> fields) {
        this.fields = fields;
    }

    List<String> getTypes() {
        return types;
    }

    void setTypes(List<String> types) {
        this.types = types;
    }

    PeekingIterator<CSVRecord> getIterator() {
        return lines;
    }

    CSVParser getParser() {
        return parser;
    }

    String getDelimiter() {
        return separator;
    }

    void setDelimiter(String delimiter) {
        this.separator = delimiter;
    }

    String getSetSeparator() {
        return setSeparator;
    }

    void setSetSeparator(String setSeparator) {
        this.setSeparator = setSeparator;
    }

    String getEmptyField() {
        return emptyField;
    }

    void setEmptyField(String emptyField) {
        this.emptyField = emptyField;
    }

    String getUnsetMarker() {
        return unsetMarker;
    }

    void setUnsetMarker(String unsetMarker) {
        this.unsetMarker = unsetMarker;
    }

    String getLogType() {
        return logType;
    }

    void setLogType(String logType) {
        this.logType = logType;
    }
}
