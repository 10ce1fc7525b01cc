/*
 * Turns each event record's parsed Binary XML tree into XML text and appends it to one UTF-8
 * document on the given stream. The constructor writes the prolog and the opening Events tag,
 * handle renders one record per call, and close writes the closing tag and flushes, so close must
 * come after the last record for the document to be well formed. Rendering walks the node tree
 * recursively and carries the substitution values of the nearest enclosing template instance. Each
 * substitution is turned into text by format, according to its value type.
 */
package bdp.ingest.extra.parsers.evtx.core;

import bdp.ingest.extra.parsers.evtx.parser.BinXmlNode;
import bdp.ingest.extra.parsers.evtx.parser.BinXmlNode.Attribute;
import bdp.ingest.extra.parsers.evtx.parser.BinXmlNode.CData;
import bdp.ingest.extra.parsers.evtx.parser.BinXmlNode.CharRef;
import bdp.ingest.extra.parsers.evtx.parser.BinXmlNode.Element;
import bdp.ingest.extra.parsers.evtx.parser.BinXmlNode.EntityRef;
import bdp.ingest.extra.parsers.evtx.parser.BinXmlNode.ProcessingInstruction;
import bdp.ingest.extra.parsers.evtx.parser.BinXmlNode.Substitution;
import bdp.ingest.extra.parsers.evtx.parser.BinXmlNode.TemplateInstance;
import bdp.ingest.extra.parsers.evtx.parser.BinXmlNode.Text;
import bdp.ingest.extra.parsers.evtx.parser.BinXmlNode.Value;
import bdp.ingest.extra.parsers.evtx.parser.RootNode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes one XML document, an Events element holding one Event per record, with values rendered
 * the way Windows renders them.
 */
public class XmlRootNodeHandler implements RootNodeHandler {
    /**
     * Seven fraction digits, so the full 100 ns resolution of a FILETIME is printed, always in UTC
     * with a literal Z.
     */
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * FILETIME counts 100 ns intervals since 1601-01-01.
     */
    private static final long FILETIME_EPOCH_SECONDS = -11_644_473_600L;
    /**
     * Ten million 100 ns intervals make a second, and the remainder times 100 gives nanoseconds.
     */
    private static final long FILETIME_TICKS_PER_SECOND = 10_000_000L;
    /**
     * A value of this type formats as an empty string, and isLeftOut treats it as an absent
     * optional substitution.
     */
    private static final int NULL_TYPE = 0x00;
    /**
     * Values of this type carry nodes that are already parsed, and they are rendered as markup
     * instead of escaped text.
     */
    private static final int BINXML_TYPE = 0x21;
    /**
     * When set on a value type, this bit marks an array of the base type held in the low bits;
     * arrayItems masks it off.
     */
    private static final int ARRAY_FLAG = 0x80;

    /**
     * Buffered, so text reaches the stream only when the buffer fills or close flushes it.
     */
    private final Writer writer;

    public XmlRootNodeHandler(OutputStream outputStream) throws IOException {
        writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
        // The prolog is written at once, so a handler that is created and closed with no records
        // still yields a valid, empty Events document.
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Events>\n");
    }

    @Override
    public void handle(RootNode rootNode) throws IOException {
        // Rendered whole before anything is written, so a record that fails leaves no partial XML.
        StringBuilder xml = new StringBuilder();
        // Top-level nodes have no substitution values; only a TemplateInstance below them supplies
        // values.
        render(rootNode.children(), List.of(), xml);
        // The trailing newline keeps each record on its own line.
        writer.write(xml.append('\n').toString());
    }

    /**
     * Ends the document and flushes it; the stream itself stays open.
     */
    @Override
    public void close() throws IOException {
        writer.write("</Events>\n");
        // Without this flush, text could stay in the BufferedWriter, because the writer is never
        // closed here.
        writer.flush();
    }

    /**
     * Appends the nodes in order; values are the substitution values in scope, indexed by
     * Substitution.index.
     */
    private void render(List<? extends BinXmlNode> nodes, List<Value> values, StringBuilder xml) {
        for (BinXmlNode node : nodes) {
            // Elements go through renderElement so that an array substitution can repeat them.
            if (node instanceof Element element) {
                renderElement(element, values, xml);
            } else if (node instanceof Text text) {
                // Only Text is escaped; CDATA, character and entity references and processing
                // instructions are written as they are stored.
                escape(text.text(), xml);
            } else if (node instanceof CData cdata) {
                xml.append("<![CDATA[").append(cdata.text()).append("]]>");
            } else if (node instanceof CharRef charRef) {
                xml.append("&#").append(charRef.value()).append(';');
            } else if (node instanceof EntityRef entityRef) {
                xml.append('&').append(entityRef.name()).append(';');
            } else if (node instanceof ProcessingInstruction pi) {
                xml.append("<?").append(pi.target()).append(' ').append(pi.data()).append("?>");
            } else if (node instanceof TemplateInstance instance) {
                // A template instance renders its template with its own values, which replace the
                // outer values for everything inside it.
                render(instance.template(), instance.values(), xml);
            } else if (node instanceof Substitution substitution && substitution.index() < values.size()) {
                // The guard above skips a substitution whose index is past the values, so it
                // renders nothing; for example, index 3 with three values writes no text.
                Value value = values.get(substitution.index());
                // Embedded Binary XML is rendered with no values of its own, so a bare
                // substitution inside it renders nothing, while a template instance inside it
                // brings its own values.
                if (value.type() == BINXML_TYPE) {
                    render(value.binXml(), List.of(), xml);
                } else {
                    // Every other type goes through format and then escape.
                    escape(format(value), xml);
                }
            }
        }
    }

    /**
     * An element that holds an array substitution is repeated for each item of the array, and
     * once, empty, for an empty array.
     */
    private void renderElement(Element element, List<Value> values, StringBuilder xml) {
        // Only the element's direct children are checked, and the first array substitution found
        // decides; attributes are not checked.
        for (BinXmlNode child : element.children()) {
            if (child instanceof Substitution substitution && substitution.index() < values.size()
                    && (values.get(substitution.index()).type() & ARRAY_FLAG) != 0) {
                for (Value item : arrayItems(values.get(substitution.index()))) {
                    // Works on a copy, so the outer values list stays unchanged for sibling nodes
                    // and for later items.
                    List<Value> itemValues = new ArrayList<>(values);
                    // The item has the base type without ARRAY_FLAG, so the recursive call finds
                    // no array at this index and renders the element normally; for example, a
                    // string array of two items yields two elements, each holding one string.
                    itemValues.set(substitution.index(), item);
                    renderElement(element, itemValues, xml);
                }
                // The element has already been written once per item, so the normal rendering
                // below must not run as well.
                return;
            }
        }
        xml.append('<').append(element.name());
        for (Attribute attribute : element.attributes()) {
            // An attribute that isLeftOut rejects gets neither its name nor its quotes.
            if (!isLeftOut(attribute.value(), values)) {
                xml.append(' ').append(attribute.name()).append("=\"");
                // Attribute values reuse render, so their text and substitutions are escaped like
                // element text, double quotes included.
                render(attribute.value(), values, xml);
                xml.append('"');
            }
        }
        // Every element is written as an open and close tag pair, never in self-closed form.
        xml.append('>');
        render(element.children(), values, xml);
        xml.append("</").append(element.name()).append('>');
    }

    /**
     * Strings in an array end with a NUL, SIDs give their own size, other items have their
     * type's size.
     */
    private static List<Value> arrayItems(Value array) {
        // The base type of the items, with the array flag cleared.
        int type = array.type() & ~ARRAY_FLAG;
        byte[] data = array.data();
        List<Value> items = new ArrayList<>();
        // The switch sets size for each item and at then moves past it; every size is at least 1,
        // so the loop always advances.
        for (int at = 0, size; at < data.length; at += size) {
            switch (type) {
                // For UTF-16 strings the item grows two bytes at a time until its last code unit
                // is 0, which it includes; for example, bytes 41 00 00 00 42 00 00 00 split into
                // two 4-byte items. Without a terminator the loop stops once past the end, and the
                // copy below is clamped.
                case 0x01 -> {
                    size = 2;
                    while (at + size <= data.length && (data[at + size - 2] != 0 || data[at + size - 1] != 0)) {
                        size += 2;
                    }
                }
                // For single-byte strings the item grows one byte at a time until it has taken a 0
                // byte.
                case 0x02 -> {
                    size = 1;
                    while (at + size <= data.length && data[at + size - 1] != 0) {
                        size++;
                    }
                }
                case 0x03, 0x04 -> size = 1;
                case 0x05, 0x06 -> size = 2;
                case 0x07, 0x08, 0x0b, 0x0d, 0x14 -> size = 4;
                case 0x09, 0x0a, 0x0c, 0x11, 0x15 -> size = 8;
                case 0x0f, 0x12 -> size = 16;
                // The byte after the revision holds the subauthority count; for example, 2
                // subauthorities give 8 + 8 = 16 bytes. A SID cut off before that byte counts as
                // having none.
                case 0x13 -> size = 8 + 4 * (data.length > at + 1 ? data[at + 1] & 0xff : 0);
                // An unknown base type takes the rest of the data as a single item.
                default -> size = data.length;
            }
            // Math.min clamps the last item when its size runs past the end of the data.
            items.add(new Value(type, Arrays.copyOfRange(data, at, Math.min(at + size, data.length)), List.of()));
        }
        // An empty array still yields one null item, so the element is rendered once, and empty.
        if (items.isEmpty()) {
            items.add(new Value(NULL_TYPE, new byte[0], List.of()));
        }
        return items;
    }

    /**
     * An attribute whose value is only optional substitutions without a value is left out.
     */
    private static boolean isLeftOut(List<BinXmlNode> value, List<Value> values) {
        // An attribute with no value nodes is kept, and so is one that mixes text with
        // substitutions, because every node must be an absent optional substitution. A
        // substitution whose index is past the values counts as absent.
        return !value.isEmpty() && value.stream().allMatch(node -> node instanceof Substitution substitution
                && substitution.optional()
                && (substitution.index() >= values.size() || values.get(substitution.index()).type() == NULL_TYPE));
    }

    /**
     * Each value is read from offset 0 in little-endian order; a value shorter than its type's
     * width makes the absolute read throw IndexOutOfBoundsException, which handle passes on before
     * writing anything.
     */
    private static String format(Value value) {
        byte[] data = value.data();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (value.type()) {
            case NULL_TYPE:
                return "";
            case 0x01:
                // Decoding stops at the first NUL, so a string that is terminated or padded with
                // zeros ends there.
                return untilNul(new String(data, StandardCharsets.UTF_16LE));
            case 0x02:
                return untilNul(new String(data, Charset.forName("windows-1252")));
            case 0x03:
                // The odd codes from 0x03 to 0x09 print signed values and the even codes from 0x04
                // to 0x0a unsigned ones; for example, byte FF prints as -1 under 0x03 and as 255
                // under 0x04.
                return Byte.toString(buffer.get(0));
            case 0x04:
                return Integer.toString(buffer.get(0) & 0xff);
            case 0x05:
                return Short.toString(buffer.getShort(0));
            case 0x06:
                return Integer.toString(buffer.getShort(0) & 0xffff);
            case 0x07:
                return Integer.toString(buffer.getInt(0));
            case 0x08:
                return Integer.toUnsignedString(buffer.getInt(0));
            case 0x09:
                return Long.toString(buffer.getLong(0));
            case 0x0a:
                return Long.toUnsignedString(buffer.getLong(0));
            case 0x0b:
                return Float.toString(buffer.getFloat(0));
            case 0x0c:
                return Double.toString(buffer.getDouble(0));
            case 0x0d:
                // Any nonzero 32-bit value prints as true.
                return Boolean.toString(buffer.getInt(0) != 0);
            case 0x0f:
                // The first three groups come from a little-endian int and two shorts, and the
                // last two are bytes in stored order; %X prints a negative int or short as its
                // unsigned value, so each group keeps its width.
                return String.format("{%08X-%04X-%04X-%s-%s}", buffer.getInt(0), buffer.getShort(4), buffer.getShort(6),
                        hex(data, 8, 10), hex(data, 10, 16));
            case 0x10: // size type, written as a 32 or 64-bit hexadecimal integer
            case 0x14:
            case 0x15:
                // Four bytes print as a 32-bit value and any other length as a 64-bit value, in
                // lowercase without leading zeros; for example, bytes 10 00 00 00 give 0x10.
                return "0x" + (data.length == 4 ? Integer.toHexString(buffer.getInt(0)) : Long.toHexString(buffer.getLong(0)));
            case 0x11:
                // For example, ticks 116444736000000000 divide to 11644473600 seconds, which the
                // epoch offset brings to 0, so the output is 1970-01-01T00:00:00.0000000Z.
                // floorDiv and floorMod keep the nanoseconds non-negative for negative ticks.
                long ticks = buffer.getLong(0);
                return TIME_FORMAT.format(Instant.ofEpochSecond(FILETIME_EPOCH_SECONDS + Math.floorDiv(ticks, FILETIME_TICKS_PER_SECOND),
                        Math.floorMod(ticks, FILETIME_TICKS_PER_SECOND) * 100));
            case 0x12:
                // Reads 16-bit fields at offsets 0, 2, 6, 8, 10, 12 and 14 and skips the one at 4;
                // four zeros follow the milliseconds, so the fraction has seven digits, as in
                // TIME_FORMAT.
                return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d0000Z", buffer.getShort(0), buffer.getShort(2),
                        buffer.getShort(6), buffer.getShort(8), buffer.getShort(10), buffer.getShort(12), buffer.getShort(14));
            case 0x13:
                return sid(buffer);
            default: // binary and the types that have no text form
                return hex(data, 0, data.length);
        }
    }

    /**
     * Uppercase two-digit hex for the bytes from from up to, but not including, to; String.format
     * prints a negative Byte unsigned, so 0xFF gives FF.
     */
    private static String hex(byte[] data, int from, int to) {
        StringBuilder hex = new StringBuilder();
        for (int i = from; i < to; i++) {
            hex.append(String.format("%02X", data[i]));
        }
        return hex.toString();
    }

    /**
     * S-revision-authority-subauthorities: a 48-bit big-endian authority and 32-bit little-endian
     * subauthorities.
     */
    private static String sid(ByteBuffer buffer) {
        // For example, bytes 01 02 00 00 00 00 00 05, then 20 00 00 00 and 20 02 00 00, give
        // S-1-5-32-544.
        StringBuilder sid = new StringBuilder("S-").append(buffer.get(0) & 0xff);
        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (buffer.get(i) & 0xff);
        }
        sid.append('-').append(authority);
        // Byte 1 gives the subauthority count; subauthority i is an unsigned 32-bit read at offset
        // 8 + 4 * i.
        for (int i = 0; i < (buffer.get(1) & 0xff); i++) {
            sid.append('-').append(Integer.toUnsignedString(buffer.getInt(8 + 4 * i)));
        }
        return sid.toString();
    }

    private static String untilNul(String text) {
        // Text after the first NUL is dropped, and a string with no NUL is kept whole.
        int nul = text.indexOf('\0');
        return nul < 0 ? text : text.substring(0, nul);
    }

    /**
     * Escapes the XML markup characters; characters that XML cannot hold become U+FFFD.
     */
    private static void escape(String text, StringBuilder xml) {
        // The apostrophe is not escaped, which is enough here because attribute values are always
        // written inside double quotes.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> xml.append("&amp;");
                case '<' -> xml.append("&lt;");
                case '>' -> xml.append("&gt;");
                case '"' -> xml.append("&quot;");
                default -> xml.append(c < 0x20 && c != '\t' && c != '\n' && c != '\r' || c >= 0xfffe ? '\ufffd' : c);
            }
        }
    }
}
