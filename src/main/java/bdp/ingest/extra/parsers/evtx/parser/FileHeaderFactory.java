package bdp.ingest.extra.parsers.evtx.parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the file header of an EVTX stream.
 */
public interface FileHeaderFactory {

    /**
     * Called before any chunk is read; the chunks then come from the same stream through the
     * header.
     */
    FileHeader create(InputStream inputStream) throws IOException;
}
