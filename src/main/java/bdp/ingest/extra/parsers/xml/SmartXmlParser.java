/*
 * Parses XML into records like a fixed group-by parser, but finds the group-by path itself as the
 * first path with enough consecutive same-path siblings at one depth. Until that point every
 * element is built into the header tree. When the element that triggered discovery closes, its
 * same-named siblings are detached from their header parent into a cache, and nextRecord drains
 * that cache before reading further events. After discovery, each element at the found path starts
 * its own record, and every record is tagged with the group-by element's name and its parent's
 * name. A document without enough repeats never settles on a group-by path and yields no records.
 */
package bdp.ingest.extra.parsers.xml;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;
import bdp.ingest.parsers.util.IngestInfoParser;

import com.google.common.base.MoreObjects;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.calrissian.mango.collect.AbstractCloseableIterator;
import org.calrissian.mango.collect.CloseableIterator;

/**
 * A Raw XML parser that can auto-detect the "group-by" path segment of a given XML feed
 *
 */
public class SmartXmlParser extends IngestInfoParser<Record> {
    public static final String IGNORE_NAMESPACES_TAG = "ignore-namespaces";
    public static final String IGNORE_HEADER_TAG = "ignore-header";
    /**
     * Number of consecutive same-path siblings needed before a path is taken as the group-by path;
     * it defaults to 50.
     */
    public static final String GROUP_BY_DISCOVERY_COUNT_TAG = "group-by-discovery-count";
    public static final String FLATTEN_OUTPUT_TAG = "flatten-output";

    private boolean ignoreNamespaces = false;
    private boolean ignoreHeader = false;
    private int groupByDiscoveryCount = 50;
    private boolean flattenOutput = false;

    @Override
    public Parser<Record> setConfig(Map config) {
        ignoreNamespaces = Boolean.parseBoolean(MoreObjects.firstNonNull(config.get(IGNORE_NAMESPACES_TAG), Boolean.FALSE).toString());
        ignoreHeader = Boolean.parseBoolean(MoreObjects.firstNonNull(config.get(IGNORE_HEADER_TAG), Boolean.FALSE).toString());
        // A value that is not an integer makes parseInt throw NumberFormatException.
        groupByDiscoveryCount = Integer.parseInt(MoreObjects.firstNonNull(config.get(GROUP_BY_DISCOVERY_COUNT_TAG), 50).toString());
        flattenOutput = Boolean.parseBoolean(MoreObjects.firstNonNull(config.get(FLATTEN_OUTPUT_TAG), Boolean.FALSE).toString());
        return super.setConfig(config);
    }

    public CloseableIterator<Record> parseRaw(InputStream inputStream, FileInfo fileInfo) {
        /**
         * Set secure processing feature to prevent XXE entity attack
         */
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        try {
            final XMLStreamReader reader = factory.createXMLStreamReader(inputStream);
            final ParserState state = new ParserStateImpl();

            return new AbstractCloseableIterator<Record>() {
                @Override
                protected Record computeNext() {
                    try {
                        Record record = nextRecord(reader, state);
                        if (record != null)
                            return record;
                        return endOfData();
                    } catch (XMLStreamException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void close() {
                    try {
                        reader.close();
                        inputStream.close();
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            };
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String getName(QName qname) {
        return ignoreNamespaces || qname.getPrefix().isEmpty() ? qname.getLocalPart() :
                qname.getPrefix() + ":" + qname.getLocalPart();
    }

    /**
     * Cached records take priority, so the siblings cached at discovery are all emitted before any
     * later event is processed.
     */
    private Record nextRecord(XMLStreamReader reader, ParserState state) throws XMLStreamException {

        while (reader.hasNext()) {
            Optional<Record> cachedRecord = state.nextCachedRecord();
            if(cachedRecord.isPresent())
                return cachedRecord.get();

            Element element = state.peekElement();

            switch (reader.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:

                    String elementName = getName(reader.getName());
                    element = state.startElement(elementName);

                    // startElement here never returns null, so attributes are always recorded.
                    for (int i = 0; i < reader.getAttributeCount(); i++) {

                        String attrName = flattenOutput ?
                                getName(reader.getAttributeName(i))
                                : "@" + getName(reader.getAttributeName(i));

                        element.setAttribute(attrName, reader.getAttributeValue(i));
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:

                    Optional<Record> record = state.endElement();
                    if (record.isPresent()) {
                        reader.next();
                        return record.get();
                    }
                    break;
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.CHARACTERS:
                    if(Objects.nonNull(element)) {
                        String val = reader.getText().trim();
                        if (val.length() > 0) {
                            element.setTextContent(reader.getText());
                        }
                    }
                    break;
            }
            reader.next();
        }
        return null;
    }

    /**
     * Counts how many elements with the same path have started in a row at one depth.
     */
    private class ConsecutiveElementCount {
        private String path;
        private int count;
        ConsecutiveElementCount(String path) {
            this.path = path;
        }
        void increment() {
            count++;
        }
        int getCount() {
            return count;
        }
    }

    /**
     * An implementation of ParserState
     */
    private class ParserStateImpl implements ParserState {
        private boolean processingHeader = true;
        private boolean groupByFound = false;
        private Deque<String> pathStack = new ArrayDeque<>();
        private Deque<Element> headerStack = new ArrayDeque<>();
        private Deque<Element> recordStack = new ArrayDeque<>();

        //For caching...
        private List<Element> tempList = new ArrayList<>();
        /**
         * Keyed by depth, the number of '/' in a path, with one running counter per depth.
         */
        private Map<Integer, ConsecutiveElementCount> elementCountMap = new HashMap<>();
        /**
         * Stays null until discovery; while it is null no element can match it, so no record is
         * built.
         */
        private String groupBy;
        private String groupByName;
        /**
         * Stays null when the group-by element is the document root.
         */
        private String groupByParentName;

        public Element peekElement() {
            return (!processingHeader && !recordStack.isEmpty()) ? recordStack.peek() :
                    (processingHeader && !headerStack.isEmpty()) ? headerStack.peek() : null;
        }

        private Element popElement() {
            return (!processingHeader && !recordStack.isEmpty()) ? recordStack.pop() :
                    (processingHeader && !headerStack.isEmpty()) ? headerStack.pop() : null;
        }

        /**
         * Nothing is skipped by this parser.
         */
        public boolean isIgnoring() {
            return false;
        }

        public Element startElement(String elementName) {
            Element parent = peekElement();

            String path = pathStack.isEmpty() ? "/" + elementName : pathStack.peek() + "/" + elementName;
            pathStack.push(path);

            //Once the group-by path is known, each such element starts a new record not attached to the header
            if(path.equals(groupBy)) {
                // Once off, header processing never resumes, so later elements go to the record
                // stack.
                processingHeader = false;
                parent = null;
            }

            Element child = new Element(elementName, path);
            if(Objects.nonNull(parent))
                parent.appendChild(child);

            if(processingHeader)
                headerStack.push(child);
            else
                recordStack.push(child);

            // Counting stops once a group-by path is set, so discovery happens at most once per
            // parse.
            if(Objects.isNull(groupBy)) {
                ConsecutiveElementCount count = getConsecutiveElementCount(path);
                count.increment();
                // With the default of 50, the 50th consecutive "/feed/item" start sets groupBy to
                // "/feed/item", groupByName to "item" and groupByParentName to "feed".
                if(count.getCount() >= groupByDiscoveryCount) {
                    groupBy = path;
                    groupByName = child.getTagName();
                    groupByParentName = Objects.nonNull(parent) ? parent.getTagName() : null;
                    groupByFound = true;
                }
            }
            return child;
        }

        /**
         * "/feed/item" counts two slashes, so it is depth 2. Any other path starting at depth 2
         * replaces the counter, which restarts the run from zero.
         */
        private ConsecutiveElementCount getConsecutiveElementCount(String path) {
            int level = 0;
            for(char c : path.toCharArray()) {
                if(c =='/')
                    level++;
            }
            ConsecutiveElementCount count = elementCountMap.get(level);
            if(Objects.isNull(count) || !path.equals(count.path)) {
                count = new ConsecutiveElementCount(path);
                elementCountMap.put(level, count);
            }
            return count;
        }

        public Optional<Record> endElement() {

            pathStack.pop();

            Element element = popElement();

            if(Objects.nonNull(element)) {
                // True only while the element that triggered discovery is still open. That element
                // and its earlier siblings were built into the header, so they are cached instead
                // of being returned directly.
                if (groupByFound) {
                    if (element.getPath().equals(groupBy)) {
                        // Clearing the flag lets later elements at the group-by path go down the
                        // ordinary record branch.
                        populateTempList(element.getTagName());
                        groupByFound = false;
                    }
                } else if (element.getPath().equals(groupBy)) {
                    Record record = buildOutputRecord(element);
                    return Optional.of(record);
                }
            }
            return Optional.empty();
        }

        private void populateTempList(String elementName) {

            // The discovered element started while processingHeader was still true and has just
            // been popped, so the top of the header stack is its parent.
            Element parent = headerStack.peek();

            //Detach the elements matching elementName from the top of the headerStack
            //so they can be returned as cached records
            tempList = parent.removeChildren(elementName);
        }

        public Record buildOutputRecord(Element recordElement) {
            Record record = new Record();

            if(flattenOutput) {
                recordElement.flattenData(record, groupByName);
                // Flattened records carry the discovered names as plain fields, while nested ones
                // use "@"-prefixed keys inside the record map.
                record.getData().put("groupBy", groupByName);
                record.getData().put("groupByParent", groupByParentName);
            } else {
                Map<String, Object> recordMap = recordElement.inflateData();
                recordMap.put("@groupBy", groupByName);
                recordMap.put("@groupByParent", groupByParentName);
                record.getData().put(recordElement.getTagName(), Collections.singletonList(recordMap));
            }

            if (!ignoreHeader) {
                // The bottom of the stack is the still-open document root, whose tree now lacks
                // the siblings detached into the cache.
                Element headerElement = headerStack.getLast();
                if(flattenOutput) {
                    headerElement.flattenData(record, groupByName);
                } else {
                    Map<String, Object> headerMap = headerElement.inflateData();
                    record.getData().put(headerElement.getTagName(), Collections.singletonList(headerMap));
                }
            }
            return record;
        }

        public Optional<Record> nextCachedRecord() {
            if(tempList.size() == 0)
                return Optional.empty();

            // Takes cached elements from the front of the list, one record per call, until the
            // list is empty.
            Element element = tempList.remove(0);
            return Optional.of(buildOutputRecord(element));
        }
    }
}
