package bdp.ingest.extra.parsers.avro;

import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;
import bdp.ingest.parsers.util.IngestInfoParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DatumReader;
import org.calrissian.mango.collect.AbstractCloseableIterator;
import org.calrissian.mango.collect.CloseableIterator;

/**
 * Base for parsers that read an Avro container file and turn each datum into a Record; subclasses
 * only supply the per-datum conversion.
 */
public abstract class AbstractAvroParser<T> extends IngestInfoParser<Record> {

    /**
     * Parse the raw message into a record.
     * @param fileInfo The file info
     * @param avroRecord The avro record to parse
     * @return A Record if the parsing was successful, otherwise null
     */
    protected abstract Record toRecord(FileInfo fileInfo, T avroRecord);

    /**
     * Parse a file into a series of Records.
     * @param inputStream The input stream to parse.
     * @param fileInfo The status of processing the file
     * @return An iterator of Records that have been parsed out of the file
     */
    protected CloseableIterator<Record> parseRaw(InputStream inputStream, FileInfo fileInfo) {
        final String filename = fileInfo.getFileName();
        // No reader schema is given, so each datum is read with the writer schema stored in the
        // file header.
        DatumReader<T> reader = new GenericDatumReader<>();
        try {
            // The constructor reads the file header eagerly, so a stream that is not an Avro
            // container fails here rather than on first iteration.
            final DataFileStream<T> input = new DataFileStream<>(inputStream, reader);
            return new AbstractCloseableIterator<Record>() {
                @Override
                protected Record computeNext() {
                    // Nulls from toRecord are skipped, so a file where every datum is rejected
                    // yields an empty iterator rather than nulls.
                    Record record = null;
                    // loop until the next returned record is not null (or the end has been reached)
                    do {
                        if (input.hasNext()) {
                            T avroRecord = input.next();
                            record = toRecord(fileInfo, avroRecord);
                        } else {
                            // Reaching the end of the stream ends iteration even if the last datum
                            // was skipped.
                            return endOfData();
                        }
                        // next record is null, try again
                    } while (null == record);
                    return record;
                }

                @Override
                public void close() {
                    try {
                        input.close();
                    } catch (IOException ioe) {
                        // A failure while closing surfaces as an AssertionError, not an
                        // IOException, since close() declares none.
                        throw new AssertionError(ioe); // Not possible
                    }
                }
            };
        } catch (IOException ioe) {
            // Header read failures are rethrown unchecked with the file name so the caller sees
            // which file could not be opened.
            throw new IllegalStateException(String.format("Unable to read Avro file: %s: %s", filename, ioe.getMessage()), ioe);
        }
    }

    /**
     * For internal use by subclasses when retrieving required settings
     */
    protected Object getRequiredValue(Map config, String key) {
        // A key present with a null value is treated the same as an absent key.
        if (config.containsKey(key) && null != config.get(key)) {
            return config.get(key);
        }
        throw new IllegalArgumentException(String.format("Configuration key '%s' is required", key));
    }
}
