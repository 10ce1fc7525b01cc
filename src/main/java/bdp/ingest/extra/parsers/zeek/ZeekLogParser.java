/*
 * Turns a Zeek log stream into Record objects, one per data line, through a lazy closeable
 * iterator. parseRaw reads the #separator line itself and hands the rest of the reader to a
 * ZeekHeader. computeNext then walks the header's peeking CSV iterator. Lines starting with '#'
 * update the header state shared with parseRecord. Other lines are split into columns, and each
 * column is paired with the field name and type from the latest #fields and #types lines.
 * addFields and convertType turn each value into typed objects through the static REGISTRY.
 */
package bdp.ingest.extra.parsers.zeek;

import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;
import bdp.ingest.extra.parsers.zeek.typeencoders.BooleanEncoder;
import bdp.ingest.extra.parsers.zeek.typeencoders.CountEncoder;
import bdp.ingest.extra.parsers.zeek.typeencoders.DateEncoder;
import bdp.ingest.parsers.util.IngestInfoParser;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.Closeables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.calrissian.mango.collect.AbstractCloseableIterator;
import org.calrissian.mango.collect.CloseableIterator;
import org.calrissian.mango.types.SimpleTypeEncoders;
import org.calrissian.mango.types.TypeRegistry;

public class ZeekLogParser extends IngestInfoParser<Record> {


        private static final String ENCLOSE_CHARACTER = "\"";

        /**
         * The alias returned by ZeekTypeConverter.getType picks which of these encoders decodes a
         * value.
         */
        private static TypeRegistry<String> REGISTRY = new TypeRegistry<>(SimpleTypeEncoders.stringEncoder(),
                SimpleTypeEncoders.integerEncoder(),
                SimpleTypeEncoders.longEncoder(),
                SimpleTypeEncoders.doubleEncoder(),
                SimpleTypeEncoders.ipv4Encoder(),
                SimpleTypeEncoders.ipv6Encoder(),
                new DateEncoder(),
                new BooleanEncoder(),
                new CountEncoder()
        );

        /**
         * {@inheritDoc}
         */
        @Override
        protected CloseableIterator<Record> parseRaw(final InputStream inputStream, FileInfo fileInfo) {

            try {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
                // The first line is read directly, before the CSV parser wraps the same reader, so
                // the CSV records start at the second line. An empty stream gives null here.
                String directive = streamReader.readLine();

                // An empty stream, or a first line other than #separator, is rejected, because the
                // delimiter is needed before any later line can be split.
                if (directive == null || !directive.startsWith("#separator"))
                    throw new IllegalStateException("Expecting logs to start with directive #separator within the header");

                // Keeps everything from the first space on, so "#separator \x09" gives " \x09",
                // which ZeekHeader trims and decodes.
                String delimiter = directive.substring(directive.indexOf(' '), directive.length());
                final ZeekHeader directives = new ZeekHeader(streamReader, delimiter);

                return new AbstractCloseableIterator<Record>() {

                    @Override
                    protected Record computeNext() {

                        // Directives are applied as they are met, so a #fields or #types line
                        // changes the mapping for the data lines after it. Each call consumes any
                        // directive lines, returns at most one record, and ends the iteration when
                        // only directives remain.
                        while (directives.getIterator().hasNext()) {
                            if (directives.getIterator().peek().get(0).startsWith("#")) {
                                // The CSV parser has already split the directive on the delimiter,
                                // so it is joined back. For "#fields\tts\tuid" the header is
                                // "fields" and the value is "ts\tuid", which ZeekHeader splits
                                // again.
                                String line = directives.getJoiner().join(directives.getIterator().next());
                                String header = line.substring(1, line.indexOf(directives.getDelimiter()));

                                String value = line.substring(line.indexOf(directives.getDelimiter())+1).trim();

                                try {
                                    // #separator was consumed before the CSV parser was built, so
                                    // a later #separator line reaches the default branch of set
                                    // and throws.
                                    directives.set(header, value);
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                                continue;
                            }

                            // Data lines are rejoined and split again on the literal delimiter, so
                            // parseRecord gets one array entry per column.
                            String line = directives.getJoiner().join(directives.getIterator().next());
                            return parseRecord(line.split(Pattern.quote(directives.getDelimiter())), directives);
                        }

                        return endOfData();
                    }

                    @Override
                    public void close() {
                        // Closes the raw stream first, then the reader wrapping it. A failure
                        // while closing the reader is raised as an AssertionError.
                        Closeables.closeQuietly(inputStream);

                        try {
                            streamReader.close();
                        } catch (IOException e) {
                            throw new AssertionError(e);
                        }
                    }
                };

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }


        /**
         * Nothing is added for null or empty text, or for a value equal to the unset marker. A
         * scalar equal to the empty-field marker is stored as "", while an empty container is
         * skipped entirely.
         */
        private void addFields(Multimap<String, Object> data, ZeekHeader directives, String field, String type, String value) {

            //Skip empty values
            if (Strings.isNullOrEmpty(value))
                return;

                // A container type such as "set[string]" is split on the set separator, and each
                // element is decoded with the type between the brackets, here "string". Unset
                // elements are dropped.
                if (ZeekTypeConverter.isContainerType(type)) {
                    //If container is empty -> then skip it
                    if (directives.getEmptyField().equals(value))
                        return;

                    String separator = directives.getSetSeparator();

                //Checks if value contains a string enclosed by a pair of enclosing characters (")
                    if (value.matches(".*?\".+?\".*?")) {
                        // Separators inside quotes must not split the value. Each separator
                        // outside quotes is replaced by the literal text \x plus its hex code, and
                        // that text becomes the split token. With separator ",", the value "a,b",c
                        // becomes "a,b"\x2cc and splits into "a,b" (quotes kept) and c.
                        separator = String.format("\\x%s",  Integer.toHexString(directives.getSetSeparator().charAt(0)));
                        StringBuilder sb = new StringBuilder();
                        Scanner s = new Scanner(value);
                        // An empty delimiter makes the Scanner return one character at a time.
                        // Each quote character toggles whether the scan is inside a quoted span.
                        s.useDelimiter("");

                        boolean escapeCharacterFound = false;

                        while (s.hasNext()) {
                            String curCharacter = s.next();
                            if (curCharacter.equals(ENCLOSE_CHARACTER)) {
                                escapeCharacterFound = !escapeCharacterFound;
                                sb.append(curCharacter);
                            }
                            else if (!escapeCharacterFound && curCharacter.equals(directives.getSetSeparator())) {
                                sb.append(separator);
                            } else {
                            sb.append(curCharacter);
                            }

                        }
                        value = sb.toString();
                    }
                    for (String val : value.split(Pattern.quote(separator)))
                        if (!directives.getUnsetMarker().equals(val))
                            data.put(field, convertType(type.substring(type.indexOf("[") + 1, type.indexOf("]")), val));
                }

                else {

                    //If bro type is empty -> then add empty string
                    if (directives.getEmptyField().equals(value))
                        data.put(field, "");

                else if (!directives.getUnsetMarker().equals(value))
                    data.put(field, convertType(type, value));
            }
        }

        private Record parseRecord(String[] line, ZeekHeader directives) {

            // The number of fields must equal both the number of columns and the number of types,
            // or the whole iteration fails.
            Preconditions.checkNotNull(directives.getFields().get(0), "No fields defined in the file.  Unable to map the values");
            Preconditions.checkState((directives.getFields().size() == line.length),
                    "Num of fields does not match num cols available in content");
            Preconditions.checkState((directives.getFields().size() == directives.getTypes().size()),
                    "Num of fields does not match num types available");

            // HashMultimap keeps several values for one field, as set elements produce, but stores
            // an identical value only once. The "type" entry holds the lowercased #path, or "n/a"
            // if no #path line was seen.
            Multimap<String, Object> data = HashMultimap.create();
            data.put("type", directives.getLogType().toLowerCase());

            for (int i = 0; i < directives.getFields().size(); i++)
                addFields(data, directives, directives.getFields().get(i), directives.getTypes().get(i), line[i]);
            return new Record(data);
        }

        /**
         * Maps the Zeek type to an encoder alias, inspecting the value itself for addresses, then
         * decodes the text with that encoder.
         */
        private Object convertType(String type, String value) {
            return REGISTRY.decode(ZeekTypeConverter.getType(type, value), value);
        }

}
