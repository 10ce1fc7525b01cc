/*
 * Turns text input into one map per line by matching each line against Grok patterns. setConfig
 * must run first: it resets the shared Grok instance, registers extra definitions, then compiles
 * quick patterns and full patterns from the config before passing the config to the parent.
 * parseRaw then reads the stream lazily, line by line, and hands each line to that same Grok
 * instance. Reconfiguring while an iterator is still in use therefore changes how its remaining
 * lines are matched.
 */
package bdp.ingest.extra.parsers.log;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.extra.core.grok.Grok;
import bdp.ingest.parsers.util.IngestInfoParser;
import bdp.ingest.transforms.common.TransformUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Map;

import org.calrissian.mango.collect.AbstractCloseableIterator;
import org.calrissian.mango.collect.CloseableIterator;

public class GrokParser extends IngestInfoParser<Map<String, Object>> {

    public static final String EXTRA_DEFINITIONS_TAG = "extra-definitions";
    public static final String QUICK_PATTERNS_TAG = "quick-patterns";
    public static final String PATTERNS_TAG = "patterns";

    private Grok grok;

    public GrokParser(){
        grok = new Grok();
    }

    @Override
    public Parser<Map<String, Object>> setConfig(final Map config) {
        // Clearing first means each call replaces earlier definitions and patterns instead of
        // adding to them.
        grok.clear();
        // Definitions are registered before any pattern is compiled below, so they are in place
        // for that compilation. A value under this key that is not a map is ignored without error.
        if(config.containsKey(EXTRA_DEFINITIONS_TAG) && config.get(EXTRA_DEFINITIONS_TAG) instanceof Map) {
            TransformUtilities.convertMapSS((Map<String,String>) config.get(EXTRA_DEFINITIONS_TAG)).forEach(grok::addDefinition);
        }
        // Throws only when neither key is present. A present key whose value is unusable, such as
        // a non-map quick-patterns entry, still passes this check.
        if( !config.containsKey(QUICK_PATTERNS_TAG) && !config.containsKey(PATTERNS_TAG)) {
            throw new RuntimeException("Must contain either " + QUICK_PATTERNS_TAG + " or " + PATTERNS_TAG);
        }
        if(config.containsKey(QUICK_PATTERNS_TAG) && config.get(QUICK_PATTERNS_TAG) instanceof Map) {
            for(final Map.Entry<?, ?> entry : ((Map<?, ?>) config.get(QUICK_PATTERNS_TAG)).entrySet()) {
                final String shortPattern = entry.getKey().toString();
                // A quick pattern's value may be a single item or a collection. For a collection,
                // every element is compiled under the same short name; for example, {ip: [a, b]}
                // compiles both a and b for ip.
                if(entry.getValue() instanceof Collection) {
                    for(Object value : ((Collection) entry.getValue())) {
                        grok.compileQuickPattern(shortPattern, value.toString(), true);
                    }
                } else {
                    grok.compileQuickPattern(shortPattern, entry.getValue().toString(), true);
                }
            }
        }
        if(config.containsKey(PATTERNS_TAG)) {
            
            Collection<String> additionalPatterns = TransformUtilities.extractSingleOrCollection(config, PATTERNS_TAG, this.getClass());
            
            for(final String pattern : additionalPatterns) {
                grok.compilePattern(pattern, true);
            }
        }
        return super.setConfig(config);
    }

    @Override
    protected CloseableIterator<Map<String, Object>> parseRaw(final InputStream inputStream, final FileInfo fileInfo) {
        // The reader decodes with the platform default charset, and lines are pulled only as the
        // iterator advances.
        final BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
        return new AbstractCloseableIterator<Map<String, Object>>() {
            @Override
            protected Map<String, Object> computeNext() {
                try {
                    // A null from readLine marks the end of the stream. An IOException is rethrown
                    // unchecked because computeNext cannot declare it.
                    String line = streamReader.readLine();
                    if(line != null) {
                        return grok.match(line);
                    } else {
                        return endOfData();
                    }
                } catch(IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }

            @Override
            public void close() {
                try {
                    streamReader.close();
                } catch(IOException ioe) {
                    throw new AssertionError(ioe);
                }
            }
        };
    }
}
