package bdp.ingest.extra.parsers.xml;

import bdp.ingest.api.model.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One XML element as the parsers build it: its attributes, its text and its child elements.
 */
class Element {
    /**
     * Map key for an element's own text. It can't clash with an attribute or child name, since
     * neither may contain '#'.
     */
    private static final String TEXT_KEY = "#text";

    private final String tagName;
    private final String path;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Element> children = new ArrayList<>();
    private String textContent;

    Element(String tagName, String path) {
        this.tagName = tagName;
        this.path = path;
    }

    String getTagName() {
        return tagName;
    }

    String getPath() {
        return path;
    }

    void appendChild(Element child) {
        children.add(child);
    }

    void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * The reader hands text over in pieces (it splits it at entity references), so each piece is
     * appended to what the element already holds.
     */
    void setTextContent(String text) {
        textContent = textContent == null ? text : textContent + text;
    }

    /**
     * Detaches the children of the given name and returns them in document order.
     */
    List<Element> removeChildren(String childTagName) {
        List<Element> removed = new ArrayList<>();
        for (Iterator<Element> it = children.iterator(); it.hasNext(); ) {
            Element child = it.next();
            // Removing through the iterator keeps the loop valid while the list shrinks.
            if (child.tagName.equals(childTagName)) {
                removed.add(child);
                it.remove();
            }
        }
        return removed;
    }

    /**
     * The element as a map: attributes under their names, the text under "#text", and each child
     * tag name to its children, a child that holds only text given as that text.
     */
    Map<String, Object> inflateData() {
        // Attributes go in first, and the LinkedHashMap keeps them ahead of the text and children
        // in the output.
        Map<String, Object> data = new LinkedHashMap<>(attributes);
        if (textContent != null) {
            data.put(TEXT_KEY, textContent);
        }
        for (Element child : children) {
            // A child with only text becomes a plain string. A child with no attributes, text or
            // children becomes an empty map, not null.
            Object value = child.attributes.isEmpty() && child.children.isEmpty() && child.textContent != null
                    ? child.textContent : child.inflateData();
            ((List<Object>) data.computeIfAbsent(child.tagName, name -> new ArrayList<>())).add(value);
        }
        return data;
    }

    /**
     * Puts each text and attribute of this element and those below it into the record, keyed by
     * the path from the segment named groupByName on (the whole path where it has no such segment).
     */
    void flattenData(Record record, String groupByName) {
        // The path starts with '/', so dropping the first character stops split from giving an
        // empty first segment.
        List<String> segments = Arrays.asList(path.substring(1).split("/"));
        // For example, "/feed/item/title" with groupByName "item" gives "item.title". A path
        // without that segment gives indexOf -1, and max(0, ...) keeps the whole path, e.g.
        // "feed.title".
        String key = String.join(".", segments.subList(Math.max(0, segments.indexOf(groupByName)), segments.size()));
        if (textContent != null) {
            // A repeated key adds a value rather than replacing it, which is how "item.tag" holds
            // both "x" and "y".
            record.getData().put(key, textContent);
        }
        attributes.forEach((name, value) -> record.getData().put(key + "." + name, value));
        for (Element child : children) {
            child.flattenData(record, groupByName);
        }
    }
}
