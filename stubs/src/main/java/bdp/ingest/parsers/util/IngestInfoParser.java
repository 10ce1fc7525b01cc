// Stand-in for the ingest service's API (the service is not available here): called members only.
package bdp.ingest.parsers.util;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;

import java.io.InputStream;
import java.util.Map;

import org.calrissian.mango.collect.CloseableIterator;

/**
 * Base of the parsers: the service's parse call hands on to parseRaw.
 */
public abstract class IngestInfoParser<T> implements Parser<T> {

    @Override
    public Parser<T> setConfig(Map config) {
        return this;
    }

    @Override
    public CloseableIterator<T> parse(InputStream inputStream, FileInfo fileInfo) {
        return parseRaw(inputStream, fileInfo);
    }

    protected abstract CloseableIterator<T> parseRaw(InputStream inputStream, FileInfo fileInfo);
}
