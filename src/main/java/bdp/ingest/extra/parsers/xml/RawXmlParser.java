/*
 * Turns an XML stream into records by cutting out each element whose absolute path matches a
 * configured group-by path, using StAX pull parsing. setConfig must run first, because it fixes
 * the flags, the group-by paths and the ignore paths that every later parse reads. parseRaw
 * returns a lazy iterator, and each step calls nextRecord, which feeds reader events into a
 * ParserStateImpl. That state keeps a path stack, a header tree of content seen before the first
 * record, and a stack for the record being built. When a group-by element closes, its tree becomes
 * a record, and the document root's header tree is merged into it unless headers are ignored.
 */
package bdp.ingest.extra.parsers.xml;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;
import bdp.ingest.parsers.util.IngestInfoParser;
import bdp.ingest.transforms.common.TransformUtilities;

import com.google.common.base.MoreObjects;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.calrissian.mango.collect.AbstractCloseableIterator;
import org.calrissian.mango.collect.CloseableIterator;

/**
 * A Raw XML parser
 *
 */
public class RawXmlParser extends IngestInfoParser<Record> {
    public static final String GROUP_BY_TAG = "group-by";
    public static final String IGNORE_NAMESPACES_TAG = "ignore-namespaces";
    public static final String IGNORE_HEADER_TAG = "ignore-header";
    public static final String IGNORE_PATH_TAG = "ignore-path";
    public static final String FLATTEN_OUTPUT_TAG = "flatten-output";

    /**
     * Any config value whose text is not "true" (case-insensitive) leaves these flags false.
     */
    private boolean ignoreNamespaces = false;
    private boolean ignoreHeader = false;
    private boolean flattenOutput = false;
    /**
     * Absolute slash-separated paths such as "/feed/item", compared by exact string match against
     * element paths.
     */
    private List<String> groupBy = new ArrayList<>();
    /**
     * Holds only the outermost ignore paths, so the end of one of these paths is the only place
     * ignoring can stop.
     */
    private Set<String> ignorePathSet = new HashSet<>();

    @Override
    public Parser<Record> setConfig(Map config) {
        // A missing key falls back to FALSE, so only an explicit true-like value turns a flag on.
        ignoreNamespaces = Boolean.parseBoolean(MoreObjects.firstNonNull(config.get(IGNORE_NAMESPACES_TAG), Boolean.FALSE).toString());
        ignoreHeader = Boolean.parseBoolean(MoreObjects.firstNonNull(config.get(IGNORE_HEADER_TAG), Boolean.FALSE).toString());
        flattenOutput = Boolean.parseBoolean(MoreObjects.firstNonNull(config.get(FLATTEN_OUTPUT_TAG), Boolean.FALSE).toString());

        // A parse with no group-by path would never emit a record, so the config is rejected
        // outright.
        if(!config.containsKey(GROUP_BY_TAG)) {
            throw new IllegalArgumentException("Parser config requires a value for " + GROUP_BY_TAG);
        }

        // A second setConfig replaces the earlier group-by and ignore paths.
        groupBy = new ArrayList<>(TransformUtilities.extractSingleOrCollection(config, GROUP_BY_TAG, this.getClass()));
        ignorePathSet = new HashSet<>();

        if(config.containsKey(IGNORE_PATH_TAG)){

            Collection<String> ignorePaths = TransformUtilities.extractSingleOrCollection(config, IGNORE_PATH_TAG, this.getClass());

            //Filter out the paths that lie below one of the other paths
            //for example: given paths "/A" and "/A/B", filter out "/A/B" as all nodes beyond "/A" should be ignored
            //so that ignoring only stops when the outermost ignored element ends; a sibling such as "/AB" stays
            ignorePathSet = ignorePaths
                    .stream()
                    .filter(path -> ignorePaths.stream().noneMatch(x -> path.startsWith(x + "/")))
                    .collect(Collectors.toSet());
        }

        // The parent config is applied after this parser's own settings, and it also supplies the
        // returned Parser.
        return super.setConfig(config);
    }

    /**
     * No element is read until the iterator is advanced, and each record is pulled only when asked
     * for. Checked XML errors during iteration become RuntimeException, errors creating the reader
     * become IllegalStateException, and errors on close become AssertionError.
     */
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
                        // A null result means the reader ran out of events, which ends the
                        // iteration.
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
                        // StAX does not close the underlying source when the reader closes, so the
                        // stream is closed separately here.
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

    /**
     * With a prefix "ns" and local part "item" the name is "ns:item". With ignore-namespaces set,
     * or with no prefix, it is just "item".
     */
    private String getName(QName qname) {
        return ignoreNamespaces || qname.getPrefix().isEmpty() ? qname.getLocalPart() :
                qname.getPrefix() + ":" + qname.getLocalPart();
    }

    /**
     * Works on the reader's current event and then advances, so each call picks up where the last
     * one left off. Returns null at end of input.
     */
    private Record nextRecord(XMLStreamReader reader, ParserState state) throws XMLStreamException {

        while (reader.hasNext()) {
            Element element = state.peekElement();

            switch (reader.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:

                    String elementName = getName(reader.getName());
                    // Returns null while an ignored subtree is being skipped, and isIgnoring is
                    // then true, so the attribute loop never sees the null.
                    element = state.startElement(elementName);

                    if(!state.isIgnoring()) {
                        for (int i = 0; i < reader.getAttributeCount(); i++) {

                            // Nested output marks attributes as "@id" to keep them apart from
                            // child elements. Flattened output uses the bare name "id".
                            String attrName = flattenOutput ?
                                    getName(reader.getAttributeName(i))
                                    : "@" + getName(reader.getAttributeName(i));

                            element.setAttribute(attrName, reader.getAttributeValue(i));
                        }
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:

                    Optional<Record> record = state.endElement();
                    if (record.isPresent()) {
                        // Moves past the end tag before returning; otherwise the next call would
                        // handle the same END_ELEMENT again and pop the path stack a second time.
                        reader.next();
                        return record.get();
                    }
                    break;
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.CHARACTERS:
                    // Whitespace-only text is skipped, but non-blank text is stored untrimmed.
                    if(!state.isIgnoring() && Objects.nonNull(element)) {
                        String val = reader.getText().trim();
                        if (val.length() > 0) {
                            element.setTextContent(reader.getText());
                        }
                    }
                    break;
            }
            reader.next();
        }
        // Reached only when the document holds no further events.
        return null;
    }


    /**
     * An implementation of ParserState
     */
    private class ParserStateImpl implements ParserState {
        /**
         * Starts true and turns false for good at the first group-by element, so content after the
         * first record is never added to the header again.
         */
        private boolean processingHeader = true;
        private boolean ignoring = false;
        /**
         * Each open element's absolute path, with the innermost on top; it is pushed for every
         * start tag, ignored ones included, so each end tag can pop it.
         */
        private Deque<String> pathStack = new ArrayDeque<>();
        private Deque<Element> headerStack = new ArrayDeque<>();
        private Deque<Element> recordStack = new ArrayDeque<>();


        /**
         * With ignore-header set, elements on the header stack are never returned, so header
         * elements get no children and no text.
         */
        public Element peekElement() {
            if (ignoreHeader)
                return !recordStack.isEmpty() ? recordStack.peek() : null;
            return (!processingHeader && !recordStack.isEmpty()) ? recordStack.peek() :
                    (processingHeader && !headerStack.isEmpty()) ? headerStack.peek() : null;
        }


        private Element popElement() {
            if (ignoreHeader)
                return !recordStack.isEmpty() ? recordStack.pop() : null;
            return (!processingHeader && !recordStack.isEmpty()) ? recordStack.pop() :
                    (processingHeader && !headerStack.isEmpty()) ? headerStack.pop() : null;
        }


        public boolean isIgnoring(){
            return ignoring;
        }


        /**
         * Returns the new element, or null when this path, or an ancestor of it, is ignored.
         */
        public Element startElement(String elementName) {

            Element parent = peekElement();

            // For example, "item" under an open "/feed" gives "/feed/item".
            String path = pathStack.isEmpty() ? "/" + elementName : pathStack.peek() + "/" + elementName;
            pathStack.push(path);

            if(!ignoring && !ignorePathSet.contains(path)) {

                //A group-by element starts a new record that is not attached to the header
                if (groupBy.stream().anyMatch(path::equals)) {
                    processingHeader = false;
                    parent = null;
                }

                // Only elements that are not ignored are created and pushed, which keeps the
                // element stacks in step with the non-ignored end tags.
                Element child = new Element(elementName, path);
                if (Objects.nonNull(parent)) {
                    parent.appendChild(child);
                }

                if (processingHeader) {
                    headerStack.push(child);
                } else {
                    recordStack.push(child);
                }
                return child;
            } else {
                // Nothing is pushed onto an element stack here, which is why endElement returns
                // early while ignoring instead of popping an element.
                ignoring = true;
            }
            return null;
        }


        public Optional<Record> endElement() {

            String path = pathStack.pop();

            if (ignoring) {
                // Nested ignore paths were removed in setConfig, so this fires only when the
                // outermost ignored element closes.
                if(ignorePathSet.contains(path))
                    ignoring = false;
                return Optional.empty();
            }

            Element element = popElement();
            // Only a closing group-by element yields a record; ordinary elements just leave the
            // stack, already attached to their parent.
            if (Objects.nonNull(element) && groupBy.stream().anyMatch(x -> element.getPath().equals(x))) {
                Record record = buildOutputRecord(element);
                return Optional.of(record);
            }
            return Optional.empty();
        }


        public Record buildOutputRecord(Element recordElement) {

            // The last path segment is used, so "/feed/item" gives "item", and that name is passed
            // to flattenData.
            String groupByName = groupBy.stream().filter(x -> recordElement.getPath().equals(x))
                    .findFirst().map(s -> s.substring(s.lastIndexOf("/") + 1)).orElse("");

            Record record = new Record();

            if(flattenOutput) {
                recordElement.flattenData(record, groupByName);
            } else {
                Map<String, Object> recordMap = recordElement.inflateData();
                // Nested output stores the record's map as a one-element list under its tag name.
                record.getData().put(recordElement.getTagName(), Collections.singletonList(recordMap));
            }

            if (!ignoreHeader) {
                // The bottom of the stack is the document root, which is still open, so every
                // record gets the same header tree built before the first group-by element.
                Optional<Element> headerElement = Optional.ofNullable(headerStack.peekLast());
                if (headerElement.isPresent()) {
                    if(flattenOutput) {
                        headerElement.get().flattenData(record, groupByName);
                    } else {
                        Map<String, Object> headerMap = headerElement.get().inflateData();
                        record.getData().put(headerElement.get().getTagName(), Collections.singletonList(headerMap));
                    }
                }
            }
            return record;
        }

        public Optional<Record> nextCachedRecord() {
            //No caching done in this parser.
            // see SmartXmlParser for caching implementation
            throw new UnsupportedOperationException("nextCachedRecord() is not implemented");
        }


    }
}
