package bdp.ingest.extra.parsers.evtx.core;

import bdp.ingest.extra.parsers.evtx.parser.RootNode;

import java.io.Closeable;
import java.io.IOException;

/**
 * Takes the Binary XML of each event record in turn; closing it ends the output.
 */
public interface RootNodeHandler extends Closeable {

    /**
     * Called once for each event record, before close.
     */
    void handle(RootNode rootNode) throws IOException;
}
