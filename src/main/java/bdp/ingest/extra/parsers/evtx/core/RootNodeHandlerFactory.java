package bdp.ingest.extra.parsers.evtx.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes the handler that writes the event records to the given stream.
 */
public interface RootNodeHandlerFactory {

    /**
     * Declares IOException because a handler may write to the stream when it is created.
     */
    RootNodeHandler create(OutputStream outputStream) throws IOException;
}
