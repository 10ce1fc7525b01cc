// Stand-in for the ingest service's API (the service is not available here): called members only.
package bdp.ingest.api;

import bdp.ingest.api.model.FileInfo;

import java.io.InputStream;
import java.util.Map;

import org.calrissian.mango.collect.CloseableIterator;

/**
 * A parser plug-in: configured once with its settings, then called on each file.
 */
public interface Parser<T> {

    Parser<T> setConfig(Map config);

    CloseableIterator<T> parse(InputStream inputStream, FileInfo fileInfo);
}
