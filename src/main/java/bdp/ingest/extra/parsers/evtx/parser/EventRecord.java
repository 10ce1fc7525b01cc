package bdp.ingest.extra.parsers.evtx.parser;

/**
 * One event record of a chunk.
 */
public class EventRecord {

    /**
     * Only the Binary XML is kept; the other record header fields are not read.
     */
    private final RootNode rootNode;

    EventRecord(RootNode rootNode) {
        this.rootNode = rootNode;
    }

    public RootNode getRootNode() {
        return rootNode;
    }
}
