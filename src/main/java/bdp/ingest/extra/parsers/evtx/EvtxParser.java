package bdp.ingest.extra.parsers.evtx;

import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;
import bdp.ingest.extra.parsers.evtx.core.RootNodeHandler;
import bdp.ingest.extra.parsers.evtx.core.RootNodeHandlerFactory;
import bdp.ingest.extra.parsers.evtx.core.XmlRootNodeHandler;
import bdp.ingest.extra.parsers.evtx.parser.ChunkHeader;
import bdp.ingest.extra.parsers.evtx.parser.FileHeader;
import bdp.ingest.extra.parsers.evtx.parser.FileHeaderFactory;
import bdp.ingest.extra.parsers.evtx.parser.MalformedChunkException;
import bdp.ingest.extra.parsers.util.StreamUtilities;
import bdp.ingest.extra.parsers.xml.RawXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Objects;

import org.calrissian.mango.collect.CloseableIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser Implementation For Windows EVTX Events. Translates the binary evtx data into xml, which is then parsed by the
 * xml parser. The input is expected to be zipped; the first entry in the zip file is used.
 */
public class EvtxParser extends RawXmlParser {
    private static final Logger logger = LoggerFactory.getLogger(EvtxParser.class);

    private final FileHeaderFactory fileHeaderFactory;
    private final RootNodeHandlerFactory rootNodeHandlerFactory;

    // Uses XmlRootNodeHandler by default
    public EvtxParser() {
        // Default wiring reads the EVTX header from the stream and writes XML through the XML root
        // node handler.
        this(FileHeader::new, XmlRootNodeHandler::new);
    }

    public EvtxParser(FileHeaderFactory fileHeaderFactory, RootNodeHandlerFactory rootNodeHandlerFactory) {
        this.fileHeaderFactory = fileHeaderFactory;
        this.rootNodeHandlerFactory = rootNodeHandlerFactory;
    }

    /**
     * Builds piped streams to pass data from evtx parser to the xml parser. All logic for iterating through evtx file
     * can be found in the translateByteStreamToXmlBytes function.
     */
    @Override
    public CloseableIterator<Record> parseRaw(InputStream inputStream, FileInfo status) {
        // Only the first zip entry is read; any further entries are ignored.
        InputStream is = StreamUtilities.getFirstZipEntryInputStream(inputStream, status);
        // The pipe lets the writer thread produce XML while the inherited XML parser consumes it
        // on the caller's thread.
        PipedInputStream pipedInputStream = new PipedInputStream();
        final PipedOutputStream pipedOutputStream;
        try {
            pipedOutputStream = new PipedOutputStream(pipedInputStream);
        } catch (IOException e) {
            throw new RuntimeException("Error in creating piped input/output streams", e);
        }

        // Piped streams need separate reader and writer threads; doing both on one thread can
        // deadlock once the pipe buffer fills.
        new Thread(() -> {
            try {
                translateByteStreamToXmlBytes(is, pipedOutputStream);
                // Closing the output marks end of data for the XML parser; without it the reader
                // would block waiting for more input.
                pipedOutputStream.close();
            } catch (MalformedChunkException me) {
                // Exceptions thrown here end only the writer thread and are not passed to the
                // caller of parseRaw.
                throw new RuntimeException("Error reading file: Malformed Chunk", me);
            } catch (IOException iox) {
                throw new RuntimeException("Error processing file: ", iox);
            }
        }).start();

        return super.parseRaw(pipedInputStream, status);
    }

    /**
     * Translates the binary evtx data into xml and writes it to the output stream, iterating over the chunks of the
     * file and the records within each chunk. The input stream is closed when done.
     * 
     * @param in The input stream to read the evtx data from
     * @param out The output stream to write the xml to
     */
    private void translateByteStreamToXmlBytes(InputStream in, OutputStream out) throws ArrayIndexOutOfBoundsException,
            IOException, MalformedChunkException {
        try {
            FileHeader fileHeader = fileHeaderFactory.create(in);
            try (RootNodeHandler rootNodeHandler = rootNodeHandlerFactory.create(out)) {
                // Each chunk is processed independently so one bad chunk does not stop the rest of
                // the file.
                while (fileHeader.hasNext()) {
                    // advances to next chunk in fileheader (if fileheader has another chunk)
                    try {
                        ChunkHeader chunkHeader = fileHeader.next();
                        while (chunkHeader.hasNext()) {
                            // advances to next record in chunk header (if chunk header has another record)
                            rootNodeHandler.handle(chunkHeader.next().getRootNode());
                        }
                        // if exception is hit, keep reading the rest of the file
                    } catch (IOException ioe) {
                        // IO errors abort the whole file, while other per-chunk errors are logged
                        // and reading moves on to the next chunk.
                        throw ioe;
                    } catch (Exception e) {
                        logger.error("Exception processing file[1]. " + e);
                    }
                }
            } catch (IOException e) {
                // Closing the handler through try-with-resources completes the XML output even
                // when reading stops early.
                logger.error("Exception reading .evtx file. " + e);
            }
        } catch (Exception e) {
            logger.error("Exception parsing file[2]. " + e);
        } finally {
            // The input is closed on every path, and a failure while closing is ignored.
            if (Objects.nonNull(in)) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
