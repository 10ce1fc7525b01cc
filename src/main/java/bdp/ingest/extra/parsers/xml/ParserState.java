package bdp.ingest.extra.parsers.xml;

import bdp.ingest.api.model.Record;

import java.util.Optional;

/**
 * What an XML parser keeps while it reads: the open elements, the header and the records.
 */
interface ParserState {

    /**
     * The innermost open element that text goes to, or null.
     */
    Element peekElement();

    boolean isIgnoring();

    /**
     * Opens an element; null when its path is ignored.
     */
    Element startElement(String elementName);

    /**
     * Closes the innermost element; a record when that element ends one.
     */
    Optional<Record> endElement();

    Record buildOutputRecord(Element recordElement);

    /**
     * A record held back to be returned before any more XML is read.
     */
    Optional<Record> nextCachedRecord();
}
