package bdp.ingest.extra.parsers.evtx.parser;

/**
 * A chunk whose signature or header checksum is wrong; the reader has already moved past it.
 */
public class MalformedChunkException extends Exception {

    /**
     * Checked, so callers decide whether to go on with the next chunk or stop.
     */
    public MalformedChunkException(String message) {
        super(message);
    }
}
