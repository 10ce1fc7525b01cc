package bdp.ingest.extra.parsers.evtx.parser;

import java.util.List;

/**
 * A node of an event record's Binary XML, with names and template definitions already resolved
 * from the chunk.
 */
public sealed interface BinXmlNode {

    record Element(String name, List<Attribute> attributes, List<BinXmlNode> children) implements BinXmlNode {
    }

    /**
     * The value is a sequence of text, substitution, character and entity reference nodes.
     */
    record Attribute(String name, List<BinXmlNode> value) implements BinXmlNode {
    }

    record Text(String text) implements BinXmlNode {
    }

    record CData(String text) implements BinXmlNode {
    }

    /**
     * Written as a decimal character reference, &#value;.
     */
    record CharRef(int value) implements BinXmlNode {
    }

    record EntityRef(String name) implements BinXmlNode {
    }

    record ProcessingInstruction(String target, String data) implements BinXmlNode {
    }

    /**
     * Stands for the template instance's value at the given index.
     */
    record Substitution(int index, int valueType, boolean optional) implements BinXmlNode {
    }

    /**
     * Every instance of the same definition in a chunk shares one template list; only the values
     * belong to the instance.
     */
    record TemplateInstance(List<BinXmlNode> template, List<Value> values) implements BinXmlNode {
    }

    /**
     * A substitution value: its type and raw little-endian data, and for Binary XML values (type
     * 0x21) the nodes they hold.
     */
    record Value(int type, byte[] data, List<BinXmlNode> binXml) {
    }
}
