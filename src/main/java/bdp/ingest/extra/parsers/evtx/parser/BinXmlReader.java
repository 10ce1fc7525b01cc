/*
 * Decodes the Binary XML token stream of a chunk into BinXmlNode trees, moving a single position
 * cursor through the chunk bytes as each token is consumed. readDocument drives the loop at
 * document level and readElement recurses into children. Template definitions and embedded Binary
 * XML values are read through a new reader that shares the name and template caches but keeps its
 * own cursor, so reading them does not move the caller's position. Malformed input raises
 * IllegalStateException with a chunk offset.
 */
package bdp.ingest.extra.parsers.evtx.parser;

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

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads Binary XML out of one chunk. Names and template definitions are stored once in a chunk and
 * referred to by their chunk offset, so both are kept per chunk once read.
 */
final class BinXmlReader {
    /**
     * This bit is cleared from a token before it is matched, since it only signals extra data such
     * as an attribute list.
     */
    private static final int MORE_DATA_FLAG = 0x40;
    private static final int EOF = 0x00;
    private static final int OPEN_START_ELEMENT = 0x01;
    private static final int CLOSE_START_ELEMENT = 0x02;
    private static final int CLOSE_EMPTY_ELEMENT = 0x03;
    private static final int END_ELEMENT = 0x04;
    private static final int VALUE = 0x05;
    private static final int ATTRIBUTE = 0x06;
    private static final int CDATA_SECTION = 0x07;
    private static final int CHAR_REF = 0x08;
    private static final int ENTITY_REF = 0x09;
    private static final int PI_TARGET = 0x0a;
    private static final int PI_DATA = 0x0b;
    private static final int TEMPLATE_INSTANCE = 0x0c;
    private static final int NORMAL_SUBSTITUTION = 0x0d;
    private static final int OPTIONAL_SUBSTITUTION = 0x0e;
    private static final int FRAGMENT_HEADER = 0x0f;
    private static final int STRING_TYPE = 0x01;
    private static final int BINXML_TYPE = 0x21;

    /**
     * Multi-byte reads use this buffer's byte order, which ChunkHeader sets to little-endian;
     * chunk.array() below assumes the buffer wraps the whole chunk array from index 0.
     */
    private final ByteBuffer chunk;
    /**
     * Keyed by chunk offset; the same map instances are passed to every nested reader.
     */
    private final Map<Integer, String> names;
    private final Map<Integer, List<BinXmlNode>> templates;
    /**
     * Element starts carry a dependency identifier, except in Binary XML substitution values.
     */
    private final boolean dependencyIds;
    /**
     * The read cursor, which each reader keeps for itself.
     */
    private int pos;

    /**
     * Starts with empty caches; ChunkHeader creates one reader per chunk, so the cached offsets
     * stay valid for that reader.
     */
    BinXmlReader(ByteBuffer chunk) {
        this(chunk, new HashMap<>(), new HashMap<>(), true);
    }

    private BinXmlReader(ByteBuffer chunk, Map<Integer, String> names, Map<Integer, List<BinXmlNode>> templates,
                         boolean dependencyIds) {
        this.chunk = chunk;
        this.names = names;
        this.templates = templates;
        this.dependencyIds = dependencyIds;
    }

    /**
     * The nodes of the document between the two chunk offsets, up to its end of file token.
     */
    List<BinXmlNode> readDocument(int start, int end) {
        // Stops early at an EOF token, and reaching end without one returns what was read.
        pos = start;
        List<BinXmlNode> nodes = new ArrayList<>();
        while (pos < end) {
            int token = u8(pos);
            switch (token & ~MORE_DATA_FLAG) {
                case EOF:
                    return nodes;
                case FRAGMENT_HEADER:
                    // Skips the header token and the three bytes after it.
                    pos += 4;
                    break;
                case OPEN_START_ELEMENT:
                    nodes.add(readElement());
                    break;
                case TEMPLATE_INSTANCE:
                    nodes.add(readTemplateInstance());
                    break;
                case PI_TARGET:
                    nodes.add(readProcessingInstruction());
                    break;
                default:
                    // Text, values or substitutions at document level are rejected here.
                    throw unexpected(token);
            }
        }
        return nodes;
    }

    private Element readElement() {
        // The raw token is kept so that its MORE_DATA_FLAG can say whether attributes follow.
        int token = u8(pos++);
        if (dependencyIds) {
            pos += 2;
        }
        pos += 4; // data size
        String name = readName();
        List<Attribute> attributes = new ArrayList<>();
        if ((token & MORE_DATA_FLAG) != 0) {
            pos += 4; // attribute list size
            // Attributes continue while the next token is ATTRIBUTE, and each value runs until a
            // token that readValues does not accept.
            while ((u8(pos) & ~MORE_DATA_FLAG) == ATTRIBUTE) {
                pos++;
                String attributeName = readName();
                attributes.add(new Attribute(attributeName, readValues()));
            }
        }
        // Compared unmasked, so a close token with the flag set is rejected.
        int close = u8(pos++);
        if (close == CLOSE_EMPTY_ELEMENT) {
            return new Element(name, attributes, List.of());
        }
        if (close != CLOSE_START_ELEMENT) {
            // Steps back so that the error reports the offset of the close token itself.
            pos--;
            throw unexpected(close);
        }
        List<BinXmlNode> children = new ArrayList<>();
        // END_ELEMENT is compared unmasked; an EOF or any other unknown token here reaches
        // readValue and throws instead of looping.
        for (int next = u8(pos); next != END_ELEMENT; next = u8(pos)) {
            switch (next & ~MORE_DATA_FLAG) {
                case OPEN_START_ELEMENT -> children.add(readElement());
                case TEMPLATE_INSTANCE -> children.add(readTemplateInstance());
                case PI_TARGET -> children.add(readProcessingInstruction());
                case CDATA_SECTION -> {
                    pos++;
                    children.add(new CData(readString()));
                }
                default -> children.add(readValue());
            }
        }
        // Skips the END_ELEMENT token.
        pos++;
        return new Element(name, attributes, children);
    }

    private List<BinXmlNode> readValues() {
        List<BinXmlNode> values = new ArrayList<>();
        // For example, after an attribute name, a VALUE and then a NORMAL_SUBSTITUTION both join
        // the value, and the next ATTRIBUTE or close token ends it.
        while (List.of(VALUE, CHAR_REF, ENTITY_REF, NORMAL_SUBSTITUTION, OPTIONAL_SUBSTITUTION)
                .contains(u8(pos) & ~MORE_DATA_FLAG)) {
            values.add(readValue());
        }
        return values;
    }

    private BinXmlNode readValue() {
        int token = u8(pos);
        switch (token & ~MORE_DATA_FLAG) {
            case VALUE:
                // Only string values are accepted; pos += 2 steps over the token and the type
                // byte.
                if (u8(pos + 1) != STRING_TYPE) {
                    throw unexpected(token);
                }
                pos += 2;
                return new Text(readString());
            case CHAR_REF:
                // The token is followed by a 2-byte character value, read back from pos - 2.
                pos += 3;
                return new CharRef(u16(pos - 2));
            case ENTITY_REF:
                pos++;
                return new EntityRef(readName());
            case NORMAL_SUBSTITUTION:
            case OPTIONAL_SUBSTITUTION:
                // The token, a 2-byte index and a 1-byte value type make 4 bytes in all.
                pos += 4;
                return new Substitution(u16(pos - 3), u8(pos - 1), token == OPTIONAL_SUBSTITUTION);
            default:
                throw unexpected(token);
        }
    }

    private ProcessingInstruction readProcessingInstruction() {
        pos++;
        String target = readName();
        // PI_DATA must follow the target directly, and it is compared unmasked.
        if (u8(pos) != PI_DATA) {
            throw unexpected(u8(pos));
        }
        pos++;
        return new ProcessingInstruction(target, readString());
    }

    private TemplateInstance readTemplateInstance() {
        pos += 6; // token, unknown byte, template identifier
        // The chunk offset of the template definition.
        int definition = chunk.getInt(pos);
        pos += 4;
        // Read whether the definition is inline or elsewhere, because it is needed both to skip an
        // inline definition and to bound the template document.
        int dataSize = chunk.getInt(definition + 20);
        // Otherwise the definition lies elsewhere in the chunk, and pos stays on the value count.
        if (definition == pos) {
            // defined here: next definition offset, GUID, data size and data
            pos += 24 + dataSize;
        }
        // Each definition is parsed once and then reused for every instance that points at it,
        // across all readers sharing these caches.
        List<BinXmlNode> template = templates.get(definition);
        if (template == null) {
            // A separate reader leaves pos untouched, and the 24 skips the definition header.
            template = new BinXmlReader(chunk, names, templates, true)
                    .readDocument(definition + 24, definition + 24 + dataSize);
            templates.put(definition, template);
        }
        // The value count comes first, then 4 bytes per value (a 2-byte size, a 1-byte type and a
        // byte that is not read), and the data follow in the same order; for example, a count of 2
        // puts the descriptors at pos + 4 and the first value at pos + 12.
        int count = chunk.getInt(pos);
        int descriptors = pos + 4;
        pos = descriptors + 4 * count;
        List<Value> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int size = u16(descriptors + 4 * i);
            int type = u8(descriptors + 4 * i + 2);
            // Checked before copying, so a bad size gives IllegalStateException with the offset
            // instead of an array index error.
            if (pos + size > chunk.capacity()) {
                throw new IllegalStateException("Substitution value past the end of the chunk at offset " + pos);
            }
            // Element starts in embedded Binary XML have no dependency identifiers, hence false.
            List<BinXmlNode> binXml = type == BINXML_TYPE
                    ? new BinXmlReader(chunk, names, templates, false).readDocument(pos, pos + size) : List.of();
            // A copy, so each Value owns bytes that are independent of the chunk buffer.
            values.add(new Value(type, Arrays.copyOfRange(chunk.array(), pos, pos + size), binXml));
            pos += size;
        }
        return new TemplateInstance(template, values);
    }

    /**
     * A name is referred to by its chunk offset; where that offset is the current position the name
     * is stored right here and is stepped over.
     */
    private String readName() {
        // pos moves past the offset field before the comparison, so an inline name starts right
        // after the field.
        int offset = chunk.getInt(pos);
        pos += 4;
        if (offset == pos) {
            // An inline name has an 8-byte header whose bytes 6 and 7 hold the character count,
            // then the characters and a 2-byte NUL; for example, a 5-character name takes 8 + 2 ×
            // 6 = 20 bytes.
            pos += 8 + 2 * (u16(offset + 6) + 1);
        }
        // Each name is decoded once per offset and then reused; the count leaves out the NUL, so
        // the NUL is not part of the name.
        return names.computeIfAbsent(offset, at -> utf16(at + 8, u16(at + 6)));
    }

    private String readString() {
        // A character count followed by UTF-16LE characters with no terminator; for example, "abc"
        // moves pos by 2 + 6 = 8.
        int chars = u16(pos);
        pos += 2 + 2 * chars;
        return utf16(pos - 2 * chars, chars);
    }

    private String utf16(int offset, int chars) {
        // A negative offset, which a bad 32-bit offset can give, or one that runs past the chunk
        // fails with the offset instead of an index error.
        if (offset < 0 || offset + 2 * chars > chunk.capacity()) {
            throw new IllegalStateException("String past the end of the chunk at offset " + offset);
        }
        return new String(chunk.array(), offset, 2 * chars, StandardCharsets.UTF_16LE);
    }

    /**
     * Absolute reads that leave pos alone; the masks give unsigned values.
     */
    private int u8(int offset) {
        return chunk.get(offset) & 0xff;
    }

    private int u16(int offset) {
        return chunk.getShort(offset) & 0xffff;
    }

    private IllegalStateException unexpected(int token) {
        // Every caller here leaves pos at the token it reports, so the message points at that
        // token.
        return new IllegalStateException(String.format("Unexpected Binary XML token 0x%02x at chunk offset %d", token, pos));
    }
}
